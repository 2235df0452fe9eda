/*
 * Returns the ProfileProvider to use by asking the extension registry for providers under
 * EXTENSION_POINT on every call, with nothing cached. With several registered, the first in
 * iteration order wins and a warning is logged. With none, a shared stub is returned so callers
 * never receive null.
 */
package blackboard.platform.social.profile;

import blackboard.data.user.User;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogServiceFactory;

import java.util.Collection;

public final class ProfileProviderFactory
{
  public static final String EXTENSION_POINT = "blackboard.platform.profileProvider";
  
  /**
   * Reports no profile: null for id, avatar and link text, false for availability and URI checks,
   * and no-op page hooks.
   */
  private static final ProfileProvider NULL_STUB_PROVIDER = new ProfileProvider()
  {
    @Override
    public String getProfileId(User user)
    {
      return null;
    }

    @Override
    public String getAvatarUrl(User user)
    {
      return null;
    }

    @Override
    public boolean isAvailableForUser(User user)
    {
      return false;
    }

    @Override
    public String getProfileAccessLinkTitleText(User user)
    {
      return null;
    }

    @Override
    public void handleProfileCardsRenderingInPage()
    {
    }

    @Override
    public void handleProfileAccessLinkageInPage()
    {
    }

    @Override
    public boolean isValidProfileUri(String userProfileUri, User caller)
    {
      return false;
    }
  };

  /** Default constructor is private. */
  private ProfileProviderFactory()
  {
  }

  /**
   * Retrieves the first registered Profile Provider, or a stub provider if none is registered.
   * 
   * @return an instance of {@code ProfileProvider}
   */
  public static ProfileProvider getInstance()
  {
    Collection<ProfileProvider> profileProviders = ExtensionRegistryFactory.getInstance().getExtensions(EXTENSION_POINT,true);
    if (!profileProviders.isEmpty())
    {
      if (profileProviders.size() > 1)
      {
        // Logged on each call, so a duplicate registration repeats this warning every time a
        // provider is requested.
        LogServiceFactory.getInstance().logWarning("There are " + profileProviders.size() + " profile providers registered when only 1 is "
            + "expected, using the first profile provider.");
      }
      return profileProviders.iterator().next();
    }
    else
    {
      return NULL_STUB_PROVIDER;
    }
  }

}
