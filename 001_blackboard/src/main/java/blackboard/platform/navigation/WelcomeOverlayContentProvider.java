package blackboard.platform.navigation;

/**
 * Supplies content for the welcome overlay shown to a user after login. Providers are registered
 * at the extension point "blackboard.platform.welcomeOverlayContentProvider"; each is shown to a
 * user once.
 */
public interface WelcomeOverlayContentProvider
{
  /**
   * Identifies the provider among those the user has already seen.
   */
  public String getUniqueKey();

  /**
   * Whether the provider has content for the current user.
   */
  public boolean isAvailable();

  /**
   * Text for the overlay's close button; empty to keep the default text.
   */
  public String getCloseButtonText();
}
