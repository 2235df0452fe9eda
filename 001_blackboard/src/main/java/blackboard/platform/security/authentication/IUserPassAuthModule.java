package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.PersistenceException;

/**
 * An authentication module that can check a username and password directly.
 */
public interface IUserPassAuthModule extends HttpAuthModule
{
  /**
   * Checks credentials without a request or response, unlike doAuthenticate.
   */
  public User getUserFromUsernamePassword(String username, String password)
    throws PersistenceException, BbSecurityException;
}
