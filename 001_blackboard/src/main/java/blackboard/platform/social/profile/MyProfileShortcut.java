package blackboard.platform.social.profile;

import blackboard.data.user.User;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

/**
 * Represents a user profile shortcut object, as it is used by the user shortcut
 * menu.
 * 
 */
public class MyProfileShortcut
{
  /** boolean for the profile shortcut visibility*/
  private boolean _showProfileShortcut;

  /** profile id for the profile represented by the current shortcut */
  private String _userProfileId;

  /** text that will be used as hyperlink text to access the current profile page */
  private String _profileAccessText;

  private String _profileAvatarURL;

  /** Constructor */
  public MyProfileShortcut(User user)
  {
    // Defaults are set first so that a provider failure partway through still leaves non-null
    // empty fields and a hidden shortcut.
    _showProfileShortcut = false;
    _userProfileId = "";
    _profileAccessText = "";    
    _profileAvatarURL = "";

    ProfileProvider profileProvider = ProfileProviderFactory.getInstance();
    try
    {
      // Visibility setting if no parameter errors occur
      _showProfileShortcut = profileProvider.isAvailableForUser(user);

      _userProfileId = profileProvider.getProfileId(user);

      _profileAccessText = profileProvider.getProfileAccessLinkTitleText(user);

      String avatarUrl = profileProvider.getAvatarUrl(user);
      // A missing avatar URL, either null or empty, falls back to the bundled default image. With
      // the stub provider this path is never reached, because the id and text come back null
      // first.
      _profileAvatarURL = StringUtil.isEmpty(avatarUrl) ? "/images/ci/ng/default_profile_avatar.png" : avatarUrl;

    }
    catch (Throwable th)
    {
      // Check if this is a ThreadDeath and throw it
      ExceptionUtil.checkForThreadDeath(th);
      // Every Throwable is swallowed except ThreadDeath, so a failing provider never breaks page
      // rendering. The fields keep whatever values were set before the failure.
      LogServiceFactory.getInstance().logError("Error in calling methods in the registered profile provider.", th);
    }
  }

  public boolean isShowProfileShortcut()
  {
    return _showProfileShortcut;
  }

  public String getUserProfileId()
  {
    return _userProfileId;
  }

  public String getProfileAccessText()
  {
    return _profileAccessText;
  }

  public String getProfileAvatarURL()
  {
    return _profileAvatarURL;
  }
}
