package blackboard.platform.security.persist;

import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.RoleEntitlement;
import java.sql.Connection;
import java.util.List;

/**
 * Loads the entitlements granted to system roles.
 */
public interface SystemRoleEntitlementDbLoader extends Loader
{
  public static final String TYPE = "SystemRoleEntitlementDbLoader";
  /**
   * Callers obtain the implementation through Default, which is created under the TYPE key.
   */
  public static final DbLoaderFactory<SystemRoleEntitlementDbLoader> Default = DbLoaderFactory.newInstance(SystemRoleEntitlementDbLoader.class, TYPE);

  /**
   * Throws KeyNotFoundException when no entitlement row has the given id.
   */
  public RoleEntitlement loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * The overloads taking a Connection run the load on that connection rather than choosing one.
   */
  public RoleEntitlement loadById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns the entitlements granted to one role, looked up by its identifier.
   */
  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier) throws PersistenceException;

  public List<RoleEntitlement> loadByRoleIdentifier(String strRoleIdentifier, Connection con) throws PersistenceException;

  public List<RoleEntitlement> loadByEntitlementId(String uid) throws PersistenceException;

  public List<RoleEntitlement> loadByEntitlementId(String uid, Connection con) throws PersistenceException;
}
