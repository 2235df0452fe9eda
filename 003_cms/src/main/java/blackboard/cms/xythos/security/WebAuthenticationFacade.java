package blackboard.cms.xythos.security;

import blackboard.data.user.User;
import blackboard.platform.authentication.AuthenticationManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

/**
 * Authenticates a request that carries no Blackboard session (e.g. from a WebDAV client) by the
 * HTTP basic credentials it sends, checked against Blackboard's username and password
 * authentication providers.
 */
public class WebAuthenticationFacade
{
  private static final String BASIC_PREFIX = "Basic ";

  /**
   * @return the user whose credentials the request carries, or null when it carries none or they
   *         are not accepted
   */
  public User getUserAuthentication(HttpServletRequest req)
  {
    String authorization = req.getHeader("Authorization");
    // The scheme is matched case-insensitively ("basic " is accepted too), and the space after it
    // is required.
    if (authorization == null || !authorization.regionMatches(true, 0, BASIC_PREFIX, 0, BASIC_PREFIX.length()))
    {
      return null;
    }
    String credentials;
    try
    {
      // The trim tolerates extra spaces around the token; the credentials are decoded as UTF-8.
      credentials = new String(Base64.getDecoder().decode(authorization.substring(BASIC_PREFIX.length()).trim()),
                               StandardCharsets.UTF_8);
    }
    catch (IllegalArgumentException e)
    {
      // Malformed Base64 counts as carrying no credentials.
      return null;
    }
    // The user name ends at the first colon; the password may contain colons.
    int colon = credentials.indexOf(':');
    // Credentials without a colon cannot be split into user name and password.
    if (colon < 0)
    {
      return null;
    }
    return AuthenticationManager.Factory.getInstance()
        .validateUser(credentials.substring(0, colon), credentials.substring(colon + 1), req).getUser();
  }
}
