package blackboard.platform.integration.service;

import blackboard.data.ValidationException;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.persistence.PersistenceServiceFactory;

/**
 * Saves and deletes LMS integrations.
 */
public interface LmsIntegrationDbPersister extends Persister
{
  /**
   * The key the persister is registered under.
   */
  public static final String TYPE = "LmsIntegrationDbPersister";

  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;

  void persist(LmsIntegration integration) throws ValidationException, PersistenceException;

  /**
   * Gives the registered persister instance.
   */
  public static final class Default
  {
    /**
     * Each call looks the persister up again; nothing is held here.
     */
    public static LmsIntegrationDbPersister getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast holds only when the persister registered under TYPE implements this interface.
      return (LmsIntegrationDbPersister) pm.getPersister( TYPE );
    }
  }
}
