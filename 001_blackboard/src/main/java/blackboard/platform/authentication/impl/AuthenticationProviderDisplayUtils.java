package blackboard.platform.authentication.impl;

import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;

/**
 * Display helpers for authentication providers.
 */
public class AuthenticationProviderDisplayUtils
{
  /**
   * @return "provider name (handler name)", or just the provider name when its handler is not
   *         installed
   */
  public static String getAuthProviderDisplayName(AuthenticationProvider ap)
  {
    // A null provider gives an empty string instead of throwing.
    if (ap == null)
    {
      return "";
    }
    // The handler is looked up in the extension registry on every call.
    AuthenticationProviderHandler handler = AuthenticationProviderManagerEx.Factory.getInstance().getHandler(ap);
    return (handler == null) ? ap.getName() : ap.getName() + " (" + handler.getDisplayName() + ")";
  }
}
