package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.authentication.impl.AuthenticationProviderManagerImpl;

import java.util.List;

/**
 * Loads the configured authentication providers and their handlers.
 */
public interface AuthenticationProviderManagerEx
{
  /**
   * All callers share this one AuthenticationProviderManagerImpl instance.
   */
  public static final IFactory<AuthenticationProviderManagerEx> Factory =
      SingletonFactory.getFactory(new AuthenticationProviderManagerImpl());

  /**
   * Fails with PersistenceException when loading fails. The default implementation also throws it
   * for an unknown id.
   */
  public AuthenticationProvider loadAuthenticationProvider(Id id) throws PersistenceException;

  /** @return all providers in position order */
  public List<AuthenticationProvider> loadAllAuthenticationProviders();

  /**
   * Enabled providers only, in position order.
   */
  public List<AuthenticationProvider> loadEnabledAuthenticationProviders();

  /** @return the providers whose handler validates usernames and passwords, in position order */
  public List<AuthenticationProvider> loadUserPassAuthenticationProviders(boolean enabledOnly);

  /** @return the providers whose handler redirects to an external login page, in position order */
  public List<AuthenticationProvider> loadRedirectAuthenticationProviders(boolean enabledOnly);

  /** @return the handler extension of the provider, or null if it is not installed */
  public AuthenticationProviderHandler getHandler(AuthenticationProvider provider);

  /** @return true when no provider is enabled, so the legacy authentication path is used */
  public boolean isUsingLegacyAuth();
}
