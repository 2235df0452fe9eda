/*
 * Describes the built-in provider that checks a username and password, handing each provider a new
 * DefaultUsernamePasswordValidator. It also exposes a fixed persistence id for looking that
 * provider up.
 */
package blackboard.platform.authentication.impl;

import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.authentication.AbstractAuthenticationProviderHandler;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderHandler;
import blackboard.platform.authentication.UsernamePasswordValidator;
import blackboard.util.BundleUtil;

/**
 * The default provider for type {@link AuthenticationProvider}. Authentication for this service is based
 * on {@link User} table attributes.
 */
@NotDeletable
@NotCreatable
public class DefaultAuthenticationProvider extends AbstractAuthenticationProviderHandler
{  
  /**
   * {@value}
   */
  public static final String EXTENSION_ID = "blackboard.platform.defaultAuthProviderType";
  
  /**
   * {@inheritDoc}
   * @see blackboard.platform.authentication.AuthenticationProviderHandler#getAuthenticationMode()
   */
  public AuthenticationProviderHandler.AuthenticationMode getAuthenticationMode()
  {
    // Marks this provider as username/password based, which counts it among the providers
    // supportsProcessLogin compares.
    return AuthenticationProviderHandler.AuthenticationMode.USER_PASS;
  }

  public String getDisplayName()
  {
    return BundleUtil.getMessage("auth_provider", "default.provider.display.name");
  }

  public UsernamePasswordValidator getUsernamePasswordValidator(AuthenticationProvider ap)
  {
    return new DefaultUsernamePasswordValidator(ap);
  }

  public String getExtensionId()
  {
    return EXTENSION_ID;
  }
  
  /**
   * Generates the persistence id for the default authentication provider.
   * @return blackboard.persist.Id
   */
  public static Id getId()
  {
    Id id = null;
    try
    {
      // Every call builds the same id from the provider data type and a fixed external string.
      id = Id.generateId(AuthenticationProvider.DATA_TYPE, "_1_1");
    }
    catch (PersistenceException e)
    {
      // Turns the checked persistence failure into an unchecked one so that callers need no throws
      // clause.
      throw new PersistenceRuntimeException(e);
    }

    return id;
  }

}
