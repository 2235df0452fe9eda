package blackboard.platform.integration.service;

import blackboard.data.ValidationException;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.service.impl.LmsUserConversionResult;
import blackboard.platform.log.Log;

import java.util.List;
import java.util.Set;

/**
 * User integration manager with the operations used inside the platform.
 */
public interface UserIntegrationManagerEx extends UserIntegrationManager
{
  /**
   * @param includeHidden true to include the hidden integration
   * @return the ids of the integrations the user belongs to
   */
  List<Id> getAllIntegrationIdsByUserId( Id userId, boolean includeHidden ) throws PersistenceException;

  /**
   * @return the id of the integration of the user with the highest delegation priority, null when the
   *         user belongs to none
   */
  Id getUsersHighestPriorityLmsIntegrationId( Id userId );

  /**
   * Records (or updates) the user's name and sourced id in the integration.
   */
  void setLmsUserAttributes( Id integrationId, Id userId, String lmsUsername, String sourcedidSource, String sourcedidId )
    throws ValidationException;

  /**
   * Moves the users whose highest priority integration is the given one into its data source and
   * gives them its portal role.
   */
  void updateUserDataSourceAndIntegrationRole( LmsIntegration integration );

  /**
   * Converts integration users into local users.
   *
   * @param removeIntegrationLinks true to drop the users' links to their integrations
   * @return the outcome for each user name
   */
  Set<LmsUserConversionResult> convertUsers( Set<String> userNames, Log log, boolean removeIntegrationLinks );
}
