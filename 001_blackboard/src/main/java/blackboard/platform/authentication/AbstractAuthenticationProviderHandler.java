package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;
import blackboard.util.StringUtil;

import java.util.Collections;
import java.util.List;

/**
 * Implements common methods from the {@link AuthenticationProviderHandler} interface.
 */
@PublicAPI
public abstract class AbstractAuthenticationProviderHandler implements AuthenticationProviderHandler
{
  @Override
  public String getDisplayName()
  {
    // Default name is the simple class name of the concrete subclass, so it changes if the class
    // is renamed.
    return getClass().getSimpleName();
  }  
  
  @Override
  public boolean hasSettingsUrl()
  {
    // A fresh, empty provider is passed, so overrides must return a URL without relying on
    // provider settings. Any non-empty result counts as having settings.
    String url = getSettingsUrl(new AuthenticationProvider(), false);
    return StringUtil.notEmpty(url);
  }  
  
  @Override
  public String getSettingsUrl(AuthenticationProvider ap, boolean isEdit)
  {
    // Null by default, which makes hasSettingsUrl false.
    return null;
  }  
  
  @Override
  public List<AuthenticationProviderHandlerLink> getCustomLinks(AuthenticationProvider ap)
  {
    return Collections.emptyList();
  }

  @Override
  public UsernamePasswordValidator getUsernamePasswordValidator(AuthenticationProvider ap)
  {
    // Unless overridden, throw an exception - this handler does not support username/password validation
    throw new UnsupportedOperationException("Not implemented");
  }
  
  /**
   * Subclasses whose mode is REDIRECT must override this; the default throws instead of returning
   * null.
   */
  @Override
  public String getLoginUrl(AuthenticationProvider ap, String returnUrl)
  {
    // Unless overridden, throw an exception - this handler does not support username/password validation
    throw new UnsupportedOperationException("Password validation not implemented by this provider");
  }    
  
  @Override
  public String getLogoutUrl(AuthenticationProvider ap, String returnUrl)
  {
    return null;
  }
}
