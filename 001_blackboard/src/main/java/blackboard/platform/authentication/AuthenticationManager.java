package blackboard.platform.authentication;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.persist.user.UserDbLoader;
import blackboard.platform.log.LogServiceFactory;

import javax.servlet.http.HttpServletRequest;

/**
 * Validates a login against the enabled username/password providers in position order, until one
 * accepts, denies or fails.
 */
public class AuthenticationManager
{
  public static final IFactory<AuthenticationManager> Factory = SingletonFactory.getFactory(new AuthenticationManager());

  /**
   * Tries the enabled username/password providers in position order. The first result other than
   * Continue decides, including Error, and ends the loop. With no such provider, or only Continue
   * results, the summary's status is Continue and its user is null.
   */
  public ValidationSummary validateUser(String username, String password, HttpServletRequest request)
  {
    ValidationSummary summary = new ValidationSummary(username);
    AuthenticationProviderManagerEx apm = AuthenticationProviderManagerEx.Factory.getInstance();
    for (AuthenticationProvider ap : apm.loadUserPassAuthenticationProviders(true))
    {
      AuthenticationProviderHandler handler = apm.getHandler(ap);
      ValidationResult result = handler.getUsernamePasswordValidator(ap).validate(username, password);
      summary.addResult(result);
      if (result.getStatus() != ValidationStatus.Continue)
      {
        // Only Success loads a user. If that load fails, the user stays null while the status
        // stays Success.
        if (result.getStatus() == ValidationStatus.Success)
        {
          summary.setUser(loadUser(result.getUserKey()));
        }
        break;
      }
    }
    return summary;
  }

  /**
   * Any load failure is logged and gives null, so the login call itself does not throw.
   */
  private static User loadUser(String userName)
  {
    try
    {
      return UserDbLoader.Default.getInstance().loadByUserName(userName);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Validated user could not be loaded: " + userName, e);
      return null;
    }
  }
}
