package blackboard.platform.security.authentication;

import blackboard.platform.config.ConfigurationService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An authentication module of the legacy authentication path (type "rdbms", "ldap", ...),
 * configured by its {@link HttpAuthConfig}.
 */
public interface HttpAuthModule
{
  /**
   * getModule calls this once per module it creates, after setConfig.
   */
  public void init(ConfigurationService cfg);

  /**
   * Set before init is called.
   */
  public void setConfig(HttpAuthConfig config);

  /** @return the configuration property keys this module reads */
  public String[] getPropKeys();

  /** @return the authenticated user name */
  public String doAuthenticate(HttpServletRequest request, HttpServletResponse response)
    throws BbSecurityException, BbAuthenticationFailedException, BbCredentialsNotFoundException;

  /** Sends the user to the login page of this module. */
  public void requestAuthenticate(HttpServletRequest request, HttpServletResponse response)
    throws BbSecurityException;

  public void doLogout(HttpServletRequest request, HttpServletResponse response) throws BbSecurityException;

  public String getAuthType();

  /** @return true when an error message should not be shown because the login page is loaded for the first time */
  public boolean suppressFirstLoadError(HttpServletRequest request);
}
