package blackboard.platform.integration.provider;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.PasswordChangeForcedException;
import blackboard.platform.integration.PasswordChangeRequiredException;

import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * Provides integrations with the ability to inspect, modify or supply userids and their cookies to our
 * login and logout routines.
 *
 */
@PublicAPI
public interface AuthenticationProvider extends IntegrationProvider
{

  /**
   * Allows the configured integration to validate a user or apply their own logic to override
   * our internal tables.  This method understands the need for the users to update their own
   * password if so configured.  Custom LMS bindings such as RADIUS, LDAP, etc, would be implemented
   * through this method.
   *
   * @param userId  The userId to be authenticated
   * @param ppw     The pre-parsed password presented to us from the users web browser and excepted
   *                to match what is stored internally.
   * @return True if the userid and password combination is valid, false otherwise.
   * @exception PasswordChangeRequiredException In the case where we know the user is properly authenticated
   *              but the password is going to expire soon and they should be directed to a page to
   *              update it.
   * @exception PasswordChangeForcedException In the case where we know the user is properly authenticated
   *              but they are stuck in this change password page.  This exception
   *              will be thrown in the case where the user attempts to navigate elsewhere than that which
   *              is handled by the authentication handler. If a user goes to Blackboard Learn's Change Password
   *              page they are not taken directly to this page and are able to update their password.
   */
  public boolean login(Id userId,
                       String   ppw)
    throws PasswordChangeRequiredException, PasswordChangeForcedException;

  /**
   * Logout a user.  May be called to make additional logout calls to disparate systems if the
   * integration requires it.
   *
   * @param id The ID of the user to logout.
   */
  public void logout(Id id);

  /**
   * Get the cookies to send to the client during the login process.
   *
   * @param id The ID of the user
   * @return A set of cookies for the given user
   * @deprecated Use {@link #getCookies(Id, String)} instead.
   */
  @Deprecated
  public Set<Cookie> getCookies(Id id);

  /**
   * Get the cookies to send to the client during the login process.
   *
   * @param id The ID of the user
   * @param cookieDomain The domain to which the cookies belong
   * @return A set of cookies for the given user
   */
  public Set<Cookie> getCookies(Id id, String cookieDomain);

  /**
   * Set the cookies for the provided user
   *
   * @param id The ID of the user
   * @param cookies The cookies to use for the user
   */
  public void setCookies(Id id, Set<Cookie> cookies);

  /**
   * Called periodically to verify the user has not navigated elsewhere from the third party LMS during their
   * session.  It is the connector's responsibility to hold the current state of the last activity.  That is
   * that a DateTime object exists and is updated on any method invocations with the Id of the user
   * making the call.
   *
   * @param ids Set of user IDs to check to determine if a user should be logged off.  This set
   *        of IDs is generated from an internal re-check routine which bundles the IDs of all integrated
   *        users on the system that should be checked with our LMS vendors.
   *
   * @return A Set of user IDs that should no longer be considered logged in, which allows internal
   *         logoff methods to be called.
   */
  public Set<Id> checkActivity(Set<Id> ids);

  /**
   * Implemented to mainly clean up caches when a user is released from an integration
   *
   * @param id ID of the user to flush cached credentials for
   */
  public void flushCachedCredentials(Id id);

  /**
   * Get the shared cookie domain for the environment
   *
   * @param id The ID of the user
   * @return The configured shared domain
   */
  public String getSharedCookieDomain(Id id);

}
