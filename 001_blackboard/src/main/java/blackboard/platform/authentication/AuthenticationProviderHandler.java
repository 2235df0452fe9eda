package blackboard.platform.authentication;

import blackboard.platform.api.PublicAPI;

import java.util.List;

/**
 * Interface for extensions that provider authentication. 
 * Classes implementing this interface should extend the {@link AbstractAuthenticationProviderHandler} class.
 */
@PublicAPI
public interface AuthenticationProviderHandler
{       
  /**
   * USER_PASS handlers are expected to supply a UsernamePasswordValidator; REDIRECT handlers are
   * expected to supply a login URL.
   */
  public enum AuthenticationMode { USER_PASS, REDIRECT }
  
  /**
   * Identifier under which implementations of this interface are registered as extensions.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.authProviderHandler";
  
  /**
   * Gets the display name.  By default, this is just the Java class name.
   */
  public String getDisplayName();
  
  /**
   * Gets the extension id 
   * @return extensionId
   */
  public String getExtensionId();
  
  /**
   * Gets the authentication mode
   */
  public AuthenticationMode getAuthenticationMode();    
  
  /**
   * Returns true if this handler has any custom settings.
   * @return boolean of if true, getSettingsUrl will present a link (url) that is presented in the UI.
   */
  public boolean hasSettingsUrl();
  
  /**
   * Returns a URL that points to any pages specific to the protocol (such as ldap settings).
   * This is an optional URL that can be used to point to any page specific to the handler.
   * @param ap To retrieve any internal settings required
   * @param isEdit Flag indicating whether the user is in an edit mode
   */
  public String getSettingsUrl(AuthenticationProvider ap, boolean isEdit);
  
  /**
   * Allows an extension to define a list of custom links to be shown in the administer ui.
   */
  public List<AuthenticationProviderHandlerLink> getCustomLinks(AuthenticationProvider ap);
  
  /**
   * The handler that provides the validation.  This can return null if the provider is REDIRECT.
   * @return an AuthenticationProviderValidator to validate the username and password, 
   * or null if this is not supported / applicable.
   */
  public UsernamePasswordValidator getUsernamePasswordValidator(AuthenticationProvider ap);
  
  /**
   * Returns the URL to log in this particular authentication provider.
   * @param ap the AuthenticationProvider being used 
   * @param returnUrl the URL to return to after login is successful
   * @return a URL, or <code>null</code> if the provider does not support login
   */
  public String getLoginUrl(AuthenticationProvider ap, String returnUrl);
  
  /**
   * Returns the URL to logout from this particular authentication provider.
   * @param returnUrl the URL to return to after logout
   * @return a URL, or <code>null</code> if the provider does not support logout
   */
  public String getLogoutUrl(AuthenticationProvider ap, String returnUrl); 
}
