/*
 * A rendering hook registered under the Frameset key that adds no markup of its own. When called,
 * it asks the registered profile provider to handle profile access linkage, but only when the
 * provider is available for the current context user.
 */
package blackboard.servlet.renderer.ngui.data;

import blackboard.data.user.User;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.social.profile.ProfileProvider;
import blackboard.platform.social.profile.ProfileProviderFactory;
import blackboard.servlet.renderinghook.RenderingHook;
import blackboard.servlet.renderinghook.RenderingHookKey;
import blackboard.util.ExceptionUtil;

public class ProfileAccessLinkRenderer implements RenderingHook
{
  @Override
  public String getKey()
  {
    return RenderingHookKey.Frameset.getKey();
  }

  @Override
  public String getContent()
  {
    handleProfileAccessLinkage();

    // Always returns null; the only effect is the provider call made above.
    return null;
  }

  public static void handleProfileAccessLinkage()
  {
    User user = ContextManagerFactory.getInstance().getContext().getUser();
    ProfileProvider profileProvider = ProfileProviderFactory.getInstance();
    try
    {
      if(profileProvider.isAvailableForUser(user))
      {
        profileProvider.handleProfileAccessLinkageInPage();
      }
    }
    catch (Throwable t)
    {
      // Any Throwable from the provider is passed to checkForThreadDeath and then logged instead
      // of propagating out of the hook.
      ExceptionUtil.checkForThreadDeath(t);
      LogServiceFactory.getInstance().logError("Error in calling methods in the registered profile provider.", t);
    }
  }
}
