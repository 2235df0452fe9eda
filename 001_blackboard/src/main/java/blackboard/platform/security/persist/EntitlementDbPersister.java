package blackboard.platform.security.persist;

import blackboard.base.AppVersion;
import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.security.Entitlement;
import java.sql.Connection;

/**
 * Stores entitlements.
 */
public interface EntitlementDbPersister extends Persister
{
  /**
   * TYPE is the key passed along with the interface to DbPersisterFactory to build Default.
   */
  public static final String TYPE = "EntitlementDbPersister";
  public static final DbPersisterFactory<EntitlementDbPersister> Default = DbPersisterFactory.newInstance(EntitlementDbPersister.class, TYPE);

  /**
   * init takes the persistence manager and the application version directly, apart from the
   * factory.
   */
  public void init(BbPersistenceManager pm, AppVersion appVersion);

  public void persist(Entitlement target) throws ValidationException, PersistenceException;

  public void persist(Entitlement target, Connection con) throws ValidationException, PersistenceException;

  /**
   * Deleting declares KeyNotFoundException in addition to PersistenceException.
   */
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  public void deleteById(Id id, Connection con) throws KeyNotFoundException, PersistenceException;
}
