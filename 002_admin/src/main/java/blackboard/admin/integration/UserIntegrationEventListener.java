/*
 * Listens for users being removed from an LMS integration. When the removed one was the user's
 * last integration, it loads the user, sets the password to the converted unset value and saves
 * the user. A save rejected by validation is only logged; any other failure is rethrown as
 * IntegrationException.
 */
package blackboard.admin.integration;

import blackboard.data.ValidationException;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.user.UserDbLoaderEx;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.exchange.UserPasswordXO;
import blackboard.platform.integration.extension.AbstractIntegrationEventListener;
import blackboard.platform.integration.service.UserIntegrationManagerExFactory;
import blackboard.platform.integration.service.impl.UserPasswordHelper;
import blackboard.platform.log.LogServiceFactory;

import java.util.List;

/**
 * When a user is deintegrated from an LMS, check if there are other integrations,
 * if not, then reset the user's password to the unset password
 */
public class UserIntegrationEventListener
    extends AbstractIntegrationEventListener
{
  public UserIntegrationEventListener()
  {
    super();
  }

  public void userDeintegrated (Id userId)
  {
    try
    {
      // Lists the ids of every integration the user still has after the removal.
      List<Id> integrationIds =
          UserIntegrationManagerExFactory.getInstance().getAllIntegrationIdsByUserId(userId, true);
      // Null and empty both mean no integration is left; otherwise the password is left as it is.
      if (integrationIds == null || integrationIds.size() < 1)   //last integration was just removed
      {
        // Loads regardless of row status, so users whose row is not active are reset too.
        User user = UserDbLoaderEx.Default.getInstance().loadByIdIgnoreRowStatus(userId);
        user.setPassword(UserPasswordHelper.convertUserPassword(UserPasswordXO.UNSET_PASSWORD));
        try
        {
          UserDbPersister.Default.getInstance().persist(user);
        }
        catch (ValidationException e)
        {
          // The failure is logged, not rethrown, so the caller cannot tell the reset did not
          // happen.
          LogServiceFactory.getInstance().logError("Unable to reset password for user " + user);
        }
      }
    }
    catch (Exception e)
    {
      // The method declares no checked exceptions, so IntegrationException must be unchecked; load
      // and list failures reach the caller through it.
      throw new IntegrationException("Unexpected exception", e);
    }
  }

}
