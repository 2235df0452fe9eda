package blackboard.platform.integration.service;

import blackboard.data.user.User;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
import blackboard.platform.persistence.PersistenceServiceFactory;

import java.util.List;
import java.util.Map;

/**
 * Loads the links between users and LMS integrations.
 */
public interface UserLmsIntegrationDbLoader extends Loader
{
  /**
   * The key the loader is registered under.
   */
  public static final String TYPE = "UserLmsIntegrationDbLoader";

  boolean isIntegrated(Id userId) throws KeyNotFoundException, PersistenceException;

  List<UserLmsIntegration> getAllIntegrationsByUserId(Id userId, boolean allEntriesIncludingASIntegration) throws KeyNotFoundException, PersistenceException;

  /**
   * Declares no KeyNotFoundException, so callers cannot rely on that exception to detect an
   * unknown sourced id.
   */
  List<LmsIntegration> getIntegrationsBySourcedid(String sourcedidSource, String sourcedidId) throws PersistenceException;

  List<UserLmsIntegration> getUserLmsIntegrationsBySourcedid(String sourcedidSource, String sourcedidId) throws KeyNotFoundException, PersistenceException;

  LmsIntegration getHighestPriorityLmsIntegration(Id userId) throws KeyNotFoundException, PersistenceException;

  String getLmsUsername(Id integrationId, Id userId) throws KeyNotFoundException, PersistenceException;

  User getUserByLmsUsername(Id integrationId, String lmsUsername) throws KeyNotFoundException, PersistenceException;

  UserLmsIntegration getIntegrationByUserId(Id integrationId, Id userId) throws KeyNotFoundException, PersistenceException;

  int getNumberOfIntegratedUsers(Id integrationId) throws PersistenceException;

  List<UserLmsIntegration> getAllIntegratedUsersByIntegration(Id integrationId) throws PersistenceException;

  List<Id> getAllUsersOwnedByIntegration(Id integrationId) throws PersistenceException;

  boolean areUsersOwnedByIntegration(Id integrationId) throws PersistenceException;

  Map<Id, Integer> getUserIntegrationCount(Id integrationId) throws PersistenceException;

  List<Id> getDisabledIntegrationUsers(Id integrationId) throws PersistenceException;

  /**
   * Gives the registered loader instance.
   */
  public static final class Default
  {
    /**
     * Each call looks the loader up again; nothing is held here.
     */
    public static UserLmsIntegrationDbLoader getInstance() throws PersistenceException
    {
      BbPersistenceManager pm = PersistenceServiceFactory.getInstance().getDbPersistenceManager();
      // The cast holds only when the loader registered under TYPE implements this interface.
      return (UserLmsIntegrationDbLoader) pm.getLoader( TYPE );
    }
  }
}
