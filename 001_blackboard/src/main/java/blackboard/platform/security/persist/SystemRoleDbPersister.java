package blackboard.platform.security.persist;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.security.SystemRole;
import java.sql.Connection;

/**
 * Stores system roles.
 */
public interface SystemRoleDbPersister extends Persister
{
  /**
   * TYPE is the key passed along with the interface to DbPersisterFactory to build Default.
   */
  public static final String TYPE = "SystemRoleDbPersister";
  public static final DbPersisterFactory<SystemRoleDbPersister> Default = DbPersisterFactory.newInstance(SystemRoleDbPersister.class, TYPE);

  /**
   * init takes the persistence manager and the application version directly, apart from the
   * factory.
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion);

  public void persist(SystemRole target) throws ValidationException, PersistenceException;

  public void persist(SystemRole target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deleting declares KeyNotFoundException in addition to PersistenceException.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
