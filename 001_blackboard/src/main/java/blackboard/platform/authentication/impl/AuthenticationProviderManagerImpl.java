package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.dao.impl.SimpleDAO;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.extension.service.ExtensionRegistryFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provider manager over the auth_provider table.
 */
public class AuthenticationProviderManagerImpl implements AuthenticationProviderManagerEx
{
  private final SimpleDAO<AuthenticationProvider> _dao = new SimpleDAO<AuthenticationProvider>(AuthenticationProvider.class);

  public AuthenticationProvider loadAuthenticationProvider(Id id) throws PersistenceException
  {
    try
    {
      // An unknown id surfaces as a plain PersistenceException that carries the id in its message.
      return _dao.loadById(id);
    }
    catch (KeyNotFoundException e)
    {
      throw new PersistenceException("No authentication provider " + id, e);
    }
  }

  public List<AuthenticationProvider> loadAllAuthenticationProviders()
  {
    // The DAO result is copied before sorting, so the list the DAO returned is never reordered.
    List<AuthenticationProvider> all = new ArrayList<AuthenticationProvider>(_dao.loadAll());
    Collections.sort(all, new Comparator<AuthenticationProvider>()
    {
      public int compare(AuthenticationProvider a, AuthenticationProvider b)
      {
        // Integer.compare cannot overflow the way a subtraction can with extreme positions.
        // Collections.sort is stable, so equal positions keep their load order.
        return Integer.compare(a.getPosition(), b.getPosition());
      }
    });
    return all;
  }

  public List<AuthenticationProvider> loadEnabledAuthenticationProviders()
  {
    List<AuthenticationProvider> result = new ArrayList<AuthenticationProvider>();
    for (AuthenticationProvider ap : loadAllAuthenticationProviders())
    {
      if (ap.isEnabled())
      {
        result.add(ap);
      }
    }
    return result;
  }

  public List<AuthenticationProvider> loadUserPassAuthenticationProviders(boolean enabledOnly)
  {
    return loadByMode(enabledOnly, AuthenticationProviderHandler.AuthenticationMode.USER_PASS);
  }

  public List<AuthenticationProvider> loadRedirectAuthenticationProviders(boolean enabledOnly)
  {
    return loadByMode(enabledOnly, AuthenticationProviderHandler.AuthenticationMode.REDIRECT);
  }

  private List<AuthenticationProvider> loadByMode(boolean enabledOnly, AuthenticationProviderHandler.AuthenticationMode mode)
  {
    List<AuthenticationProvider> result = new ArrayList<AuthenticationProvider>();
    // Providers whose handler is not installed are left out of both mode lists, even when they are
    // enabled.
    for (AuthenticationProvider ap : enabledOnly ? loadEnabledAuthenticationProviders() : loadAllAuthenticationProviders())
    {
      AuthenticationProviderHandler handler = getHandler(ap);
      if (handler != null && handler.getAuthenticationMode() == mode)
      {
        result.add(ap);
      }
    }
    return result;
  }

  public AuthenticationProviderHandler getHandler(AuthenticationProvider provider)
  {
    // The registry is read on every call, and the first handler whose extension id matches wins.
    Collection<AuthenticationProviderHandler> handlers =
        ExtensionRegistryFactory.getInstance().getExtensions(AuthenticationProviderHandler.EXTENSION_POINT);
    for (AuthenticationProviderHandler handler : handlers)
    {
      if (handler.getExtensionId().equals(provider.getHandlerExtensionId()))
      {
        return handler;
      }
    }
    return null;
  }

  public boolean isUsingLegacyAuth()
  {
    // Counts enabled providers whether or not their handler is installed.
    return loadEnabledAuthenticationProviders().isEmpty();
  }
}
