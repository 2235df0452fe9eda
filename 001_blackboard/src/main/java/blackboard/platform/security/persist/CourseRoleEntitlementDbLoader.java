package blackboard.platform.security.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.RoleEntitlement;
import java.sql.Connection;
import java.util.List;
import java.util.Set;

/**
 * Loads the entitlements granted to course roles.
 */
public interface CourseRoleEntitlementDbLoader extends Loader
{
  /**
   * TYPE is the key passed along with the interface to DbLoaderFactory to build Default.
   */
  public static final String TYPE = "CourseRoleEntitlementDbLoader";
  public static final DbLoaderFactory<CourseRoleEntitlementDbLoader> Default = DbLoaderFactory.newInstance(CourseRoleEntitlementDbLoader.class, TYPE);

  public RoleEntitlement loadById(Id id) throws KeyNotFoundException, PersistenceException;

  public RoleEntitlement loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Roles are addressed by their identifier string, not by an Id. Only the single lookups, by id
   * or by role and entitlement pair, declare KeyNotFoundException.
   */
  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier) throws PersistenceException;

  public List<RoleEntitlement> loadByEntitlementId(String uid) throws PersistenceException;

  /**
   * This takes a Set of entitlement uids, so any duplicates collapse before the call.
   */
  public List<RoleEntitlement> loadByEntitlementIds(Set<String> uid) throws PersistenceException;

  public RoleEntitlement loadByRoleIdentifierAndEntitlement(String strRoleIdentifier, String uid) throws KeyNotFoundException, PersistenceException;

  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier, Connection con) throws PersistenceException;

  public List<RoleEntitlement> loadByEntitlementId(String uid, Connection con) throws PersistenceException;

  public RoleEntitlement loadByRoleIdentifierAndEntitlement(String strRoleIdentifier, String uid, Connection con) throws KeyNotFoundException, PersistenceException;

  public List<RoleEntitlement> loadByEntitlementIds(Set<String> uid, Connection con) throws PersistenceException;
}
