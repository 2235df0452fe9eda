package blackboard.platform.authentication;

/**
 * Receives authentication events; registered on the extension point below.
 */
public interface AuthenticationListener
{
  /**
   * Listener implementations are registered under this key.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.authenticationListener";

  public void onAuthenticationEvent(AuthenticationEvent event);
}
