/*
 * Checks whether a profile URI may be viewed by the user bound to the current request context, and
 * leaves the decision to the registered profile provider. A blank URI or a missing user returns
 * false without asking the provider. When the user is present, a failure inside the provider is
 * logged and counts as false. Every false result for a present user is logged as a warning that
 * names the URI and the user.
 */
package blackboard.servlet.tags.ajax.facade.social;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.social.profile.ProfileProvider;
import blackboard.platform.social.profile.ProfileProviderFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

/**
 * Validates social profile URIs for the user of the current context.
 */
public class SocialProfileDWRFacade
{
  /**
   * Returns true if the userProfileUri conforms to the URI required to view a user profile.
   */
  public static boolean isValidProfileUri(String userProfileUri)
  {
    // Starts false so that each path that skips the provider check returns false.
    boolean isValid = false;

    if (StringUtil.notEmpty(userProfileUri)) {
      
      User user = ContextManagerFactory.getInstance().getContext().getUser();
      ProfileProvider profileProvider = ProfileProviderFactory.getInstance();

      if(null != user)
      {
        try
        {
          isValid = profileProvider.isValidProfileUri(userProfileUri, user);
        }
        catch (Throwable th)
        {
          ExceptionUtil.checkForThreadDeath(th);
          // isValid stays false after a provider failure, so the warning below is logged in that
          // case too.
          LogServiceFactory.getInstance().logError("Error in calling isValidProfileUri in the registered profile provider.", th);
        }
        
        if(!isValid)
        {
          String warningMsgFmt = "Invalid profile URL access attempt (%s) for user %s.";
          LogServiceFactory.getInstance().logWarning(String.format(warningMsgFmt, userProfileUri, user.getUserName()));
        }
      }
    }
    return isValid;
  }
}
