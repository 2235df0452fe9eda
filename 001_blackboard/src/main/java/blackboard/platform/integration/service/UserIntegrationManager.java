package blackboard.platform.integration.service;

import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.UserLmsIntegration;

import java.util.List;

/**
 * The lookup methods return null when nothing is found, so callers must check before using the
 * result.
 */
@PublicAPI
public interface UserIntegrationManager
{
  /**
   * Determines if a user is owned by any integration.  This will return
   * true if the user is owned by the hidden Blackboard Learn-provisioned Integration.
   *
   * @param id The ID of the user to lookup ownership on.
   */
  public boolean isUserOwnedByIntegration(Id id)
    throws IntegrationException;

  /**
   * Determine if a user has one or more active "shells" - non-hidden
   * integrations.
   *
   * @param id The ID of the user to lookup ownership on.
   * @return boolean whether or not the user belongs to one or more integrations
   * @throws IntegrationException
   */
  public boolean doesUserHaveIntegrations(Id id)
      throws IntegrationException;
  
  /**
   * Retrieves the UserLmsIntegration by sourcedid.
   *
   * @param connectorId The ID of the user's connector ID.  If null is provided it will be looked up internally. Use this when the id of the user integration is not known.
   * @param sourcedid The sourcedid used to lookup the UserLmsIntegration object
   * @param sourceidType The type of the sourcedid
   * @return UserLmsIntegration or null if user cannot be found
   */
  public UserLmsIntegration getUserLmsIntegrationBySourcedid(Id connectorId,
                                                             String sourcedid,
                                                             String sourceidType)
    throws IntegrationException;

  /**
   * Retrieves the UserLmsIntegration by the User's Id.
   *
   * @param connectorId The Id of the connector that will be utlized to locate the user.  If null is provided it will be looked up internally. Use this when the id of the user integration is not known.
   * @param user The User Id used to lookup the User integration
   * @return UserLmsIntegration or null if the user cannot be found
   */
  public UserLmsIntegration getUserLmsIntegrationByUserId(Id connectorId,
                                                          Id user)
    throws IntegrationException;
  
  /**
   * Retrieves all User Lms Integrations that belong to the provided User.
   * @param user The user to retrieve the User integrations for
   * @return The list of User Integrations belonging to the provided user
   * @throws IntegrationException
   */
  public List<UserLmsIntegration> getAllIntegrationsByUserId(Id user)
  throws IntegrationException;

  /**
   * Saves the UserLmsIntegration object into persistence for a given User
   * Integration row.
   *
   * @param uli UserLmsIntegration object to be persisted
   */
  public void saveUserIntegration(UserLmsIntegration uli)
      throws IntegrationException;

  /**
   * Removes a user from an external LMS. The third-party system that is calling this method is responsible for
   * initiating the call. If the external LMS also wishes to delete user(s) from Blackboard Learn user they must notify
   * Blackboard of these actions through normal APIs.
   *
   * @param user instance of the user being delinked from the LMS.
   * @param connectorId the connector id associated with LMS the user is being delinked from.
   * @param removeData whether course membership and grades in a converted legacy integration should also be removed.
   */
  @Transaction
  public void removeUserFromLmsIntegration(Id user, Id connectorId, boolean removeData)
      throws IntegrationException;

}
