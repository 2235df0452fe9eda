package blackboard.platform.security.persist;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.security.RoleEntitlement;
import java.sql.Connection;

/**
 * Stores the entitlements granted to system roles.
 */
public interface SystemRoleEntitlementDbPersister extends Persister
{
  public static final String TYPE = "SystemRoleEntitlementDbPersister";
  public static final DbPersisterFactory<SystemRoleEntitlementDbPersister> Default = DbPersisterFactory.newInstance(SystemRoleEntitlementDbPersister.class, TYPE);

  /**
   * The persistence manager and version given here are needed before any persist or delete runs.
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion);

  public void persist(RoleEntitlement target) throws ValidationException, PersistenceException;

  /**
   * The Connection overload runs the write on the caller's connection.
   */
  public void persist(RoleEntitlement target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Throws KeyNotFoundException when no entitlement row has the given id.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
