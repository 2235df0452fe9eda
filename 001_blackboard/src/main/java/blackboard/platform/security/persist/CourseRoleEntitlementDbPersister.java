package blackboard.platform.security.persist;

import blackboard.data.ValidationException;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.security.RoleEntitlement;

import java.sql.Connection;

/**
 * Stores the entitlements granted to course roles.
 */
public interface CourseRoleEntitlementDbPersister extends Persister
{
  /**
   * TYPE is the key passed along with the interface to DbPersisterFactory to build Default.
   */
  public static final String TYPE = "CourseRoleEntitlementDbPersister";
  public static final DbPersisterFactory<CourseRoleEntitlementDbPersister> Default =
      DbPersisterFactory.newInstance(CourseRoleEntitlementDbPersister.class, TYPE);

  public void persist(RoleEntitlement target) throws ValidationException, PersistenceException;

  public void persist(RoleEntitlement target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deleting declares KeyNotFoundException in addition to PersistenceException.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
