package blackboard.platform.integration.service;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.integration.LmsIntegration;
import blackboard.platform.integration.UserLmsIntegration;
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

  /**
   * @return the integration records of the user with the sourced id, empty when there are none
   */
  List<UserLmsIntegration> getUserLmsIntegrationsBySourcedid( String sourcedidSource, String sourcedidId )
    throws PersistenceException;

  /**
   * @return the integrations that know the user with the sourced id
   */
  List<LmsIntegration> getIntegrationsByUsersSourcedId( String sourcedidSource, String sourcedidId )
    throws PersistenceException;

  /**
   * Gives the user the integration's role as primary portal role, when the integration has one. The
   * user is not saved.
   */
  void addPrimaryIntegrationRole( User user, LmsIntegration integration );

  /**
   * Adds the roles of the user's integrations, other than the user's primary role, as secondary
   * portal roles of the user.
   */
  void addSecondaryIntegrationRole( User user );
}
