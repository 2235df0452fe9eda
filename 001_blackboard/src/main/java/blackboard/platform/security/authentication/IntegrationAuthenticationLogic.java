package blackboard.platform.security.authentication;

import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.integration.service.LmsIntegrationManagerExFactory;
import blackboard.platform.integration.service.UserIntegrationManagerFactory;
import blackboard.platform.log.LogServiceFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Decides when authentication is delegated to the "integration" module: only on a system that has
 * LMS integrations, when delegation is enabled ("bbconfig.integration.auth.delegation"), and for
 * users that belong to an integration.
 */
public class IntegrationAuthenticationLogic
{
  public static final String DELEGATION_PROPERTY = "bbconfig.integration.auth.delegation";
  /** Request parameter that asks for the integration login page. */
  public static final String INTEGRATION_LOGIN_PARAM = "integration_login";

  private static final IntegrationAuthenticationLogic INSTANCE = new IntegrationAuthenticationLogic();

  public static IntegrationAuthenticationLogic getInstance()
  {
    return INSTANCE;
  }

  public boolean isIntegrationDelegationEnabled()
  {
    try
    {
      // Any property value but "true" (in any case) disables delegation. The integration lookup
      // runs only when the property is enabled.
      return Boolean.parseBoolean(ConfigurationServiceFactory.getInstance().getBbProperty(DELEGATION_PROPERTY, "false"))
             && LmsIntegrationManagerExFactory.getInstance().isSystemIntegrated();
    }
    catch (Exception e)
    {
      // Any failure counts as not integrated, so the configured module handles the login.
      LogServiceFactory.getInstance().logWarning("Cannot tell whether the system is integrated", e);
      return false;
    }
  }

  /** @return true when the named user's login is to be handled by the integration module */
  public boolean invokeIntegrationLogic(String userName)
  {
    // The cheap checks come first, and an empty name is never delegated.
    if (userName == null || userName.length() == 0 || !isIntegrationDelegationEnabled())
    {
      return false;
    }
    try
    {
      User user = UserDbLoader.Default.getInstance().loadByUserName(userName);
      return UserIntegrationManagerFactory.getInstance().doesUserHaveIntegrations(user.getId());
    }
    catch (Exception e)
    {
      return false; // unknown user: the configured module handles the login
    }
  }

  /** @return true when the login page requested is the integration one */
  public boolean isIntegratedRequestAuthenticate(HttpServletRequest request)
  {
    // Only "true" (in any case) asks for the integration page; an absent parameter gives false.
    return isIntegrationDelegationEnabled() && Boolean.parseBoolean(request.getParameter(INTEGRATION_LOGIN_PARAM));
  }
}
