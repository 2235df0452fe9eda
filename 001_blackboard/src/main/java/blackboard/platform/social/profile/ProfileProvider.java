package blackboard.platform.social.profile;

import blackboard.data.user.User;

/**
 * Supplies user profiles (profile pages, avatars, profile cards). The provider is registered at the
 * extension point {@link ProfileProviderFactory#EXTENSION_POINT}.
 */
public interface ProfileProvider
{
  /**
   * The id of the user's profile; null when the user has none.
   */
  public String getProfileId(User user);

  /**
   * The URL of the user's avatar image.
   */
  public String getAvatarUrl(User user);

  /**
   * Whether profiles are available to this user.
   */
  public boolean isAvailableForUser(User user);

  /**
   * The title text of the link that leads to the user's profile.
   */
  public String getProfileAccessLinkTitleText(User user);

  /**
   * Adds what the page needs to render profile cards.
   */
  public void handleProfileCardsRenderingInPage();

  /**
   * Adds what the page needs for links to profiles.
   */
  public void handleProfileAccessLinkageInPage();

  /**
   * Whether the URI names a profile the caller may reach.
   */
  public boolean isValidProfileUri(String userProfileUri, User caller);
}
