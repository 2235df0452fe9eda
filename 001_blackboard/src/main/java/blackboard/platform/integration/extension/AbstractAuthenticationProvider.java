/*
 * Base for authentication providers. Every operation except the two-argument getCookies throws
 * IntegrationException, and that one forwards to the single-argument form. A subclass overrides
 * the operations its external system supports and inherits the integration context handling of
 * AbstractIntegrationProvider.
 */
package blackboard.platform.integration.extension;

import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.integration.IntegrationException;
import blackboard.platform.integration.PasswordChangeRequiredException;
import blackboard.platform.integration.provider.AuthenticationProvider;

import java.util.Set;

import javax.servlet.http.Cookie;

/**
 * This class should be extended for new authentication providers.
 * 
 */
@PublicAPI
public abstract class AbstractAuthenticationProvider extends AbstractIntegrationProvider implements AuthenticationProvider
{
  /**
   * @see blackboard.platform.integration.provider.AuthenticationProvider#checkActivity(java.util.Set)
   */
  public Set<Id> checkActivity(Set<Id> userIds)
  {
    // No user ids are checked; the set is never read.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.AuthenticationProvider#flushCachedCredentials(blackboard.persist.Id)
   */
  public void flushCachedCredentials(Id userId)
  {
    // Fails even when nothing is cached, so callers get an exception rather than a silent no-op.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.AuthenticationProvider#getCookies(blackboard.persist.Id)
   */
  public Set<Cookie> getCookies(Id userId)
  {
    // Also reached from getCookies(Id, String) unless that is overridden, so overriding only this
    // method serves both forms.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.AuthenticationProvider#getCookies(blackboard.persist.Id, java.lang.String)
   */
  public Set<Cookie> getCookies(Id userId, String baseUrl)
  {
    // default implementation just calls getCookies - those provider implementations
    // that wish to use baseUrl should override this method 
    return getCookies(userId);
  }

  /**
   * @see blackboard.platform.integration.provider.AuthenticationProvider#getSharedCookieDomain(blackboard.persist.Id)
   */
  public String getSharedCookieDomain(Id userId)
  {
    // Throws for every user id.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.AuthenticationProvider#login(blackboard.persist.Id, java.lang.String)
   */
  public boolean login(Id userId, String password)
      throws PasswordChangeRequiredException
  {
    // Throws IntegrationException, not PasswordChangeRequiredException, for any user and password
    // until overridden.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.AuthenticationProvider#logout(blackboard.persist.Id)
   */
  public void logout(Id userId)
  {
    // Logout fails for every user unless a subclass overrides it.
    throw new IntegrationException("Method not implemented");
  }

  /**
   * @see blackboard.platform.integration.provider.AuthenticationProvider#setCookies(blackboard.persist.Id, java.util.Set)
   */
  public void setCookies(Id userId, Set<Cookie> cookies)
  {
    // The cookies passed in are not stored.
    throw new IntegrationException("Method not implemented");
  }
}
