package blackboard.platform.integration.service;

import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;

/**
 * Loads LMS integrations.
 */
public interface LmsIntegrationDbLoader extends Loader
{
  /**
   * The key the loader is registered under.
   */
  public static final String TYPE = "LmsIntegrationDbLoader";

  LmsIntegration getIntegrationById(Id id) throws KeyNotFoundException, PersistenceException;

  LmsIntegration getIntegrationByGlcId(String glcId) throws KeyNotFoundException, PersistenceException;

  LmsIntegration getIntegrationByDataSourceId(Id dataSrcId) throws KeyNotFoundException, PersistenceException;

  LmsIntegration getIntegrationByTabId(Id tabId) throws KeyNotFoundException, PersistenceException;

  LmsIntegration getIntegrationByDelegationPriority(int delegationPriority) throws KeyNotFoundException, PersistenceException;

  List<LmsIntegration> getAllIntegrations() throws KeyNotFoundException, PersistenceException;

  UserLmsIntegration getMigrationUserVOByUserId(Id userId) throws KeyNotFoundException, PersistenceException;

  List<LmsIntegration> loadByUserId(Id userId, boolean allEntriesIncludingASIntegration) throws KeyNotFoundException, PersistenceException;

  /**
   * Gives the registered loader instance.
   */
  public static final class Default
  {
    /**
     * Each call asks the persistence service for its database manager and looks the loader up
     * again; this class holds no instance.
     */
    public static LmsIntegrationDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast holds only when the loader registered under TYPE implements this interface.
      return (LmsIntegrationDbLoader) pm.getLoader( TYPE );
    }
  }
}
