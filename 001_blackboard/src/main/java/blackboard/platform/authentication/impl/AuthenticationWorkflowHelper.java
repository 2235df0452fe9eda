/*
 * Runs a username/password login for one request and packs the outcome into a LoginResult.
 * processLogin gets the current session, asks the authentication manager to validate the
 * credentials, and reads the status, user and matching provider from the returned summary. On
 * success it swaps the session for a new one and attaches the user. On failure it picks a message,
 * fires a failed-login event to the listeners and returns no user. supportsProcessLogin tells
 * callers whether this automatic path fits the configured providers.
 */
package blackboard.platform.authentication.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.authentication.AuthenticationEvent;
import blackboard.platform.authentication.AuthenticationManager;
import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.authentication.EventType;
import blackboard.platform.authentication.SessionManagerEx;
import blackboard.platform.authentication.ValidationStatus;
import blackboard.platform.authentication.ValidationSummary;
import blackboard.platform.session.BbSession;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthenticationWorkflowHelper
{

  /**
   * Shared access point; callers go through Factory.getInstance() rather than constructing this
   * helper.
   */
  public static IFactory<? extends AuthenticationWorkflowHelper> Factory = SingletonFactory
      .getFactory(AuthenticationWorkflowHelper.class);

  /**
   * Determine if legacy auth is enabled
   * 
   * @return is legacy auth enabled
   */
  public boolean isUsingLegacyAuth()
  {
    return AuthenticationProviderManagerEx.Factory.getInstance().isUsingLegacyAuth();
  }

  /**
   * Checks whether every enabled authentication provider is a username/password provider.
   * 
   * @return whether or not automatic user-password based login functionality should be enabled.
   */
  public boolean supportsProcessLogin()
  {
    AuthenticationProviderManagerEx apm = AuthenticationProviderManagerEx.Factory.getInstance();
    // Login through processLogin is offered only when the count of enabled providers equals the
    // count of username/password providers. For example, 3 enabled providers with 2 of them
    // username/password gives false.
    return (apm.loadEnabledAuthenticationProviders().size() == apm.loadUserPassAuthenticationProviders(true).size());
  }

  public LoginResult processLogin(String username, String password, HttpServletRequest request,
      HttpServletResponse response)
  {
    SessionManagerEx sessionManager = SessionManagerEx.Factory.getInstance();
    AuthenticationManager authManager = AuthenticationManager.Factory.getInstance();

    // Fetched before validation so that a failure event can still name the pre-login session.
    BbSession session = sessionManager.getSession(request, response);

    ValidationSummary authSummary = authManager.validateUser(username, password, request);
    String summaryString = authSummary.toString();

    AuthenticationProvider provider = authSummary.getMatchingAuthenticationProvider();

    LoginResult loginResult = new LoginResult();

    // Success alone is not enough: a summary with Success status but no user falls to the failure
    // branch.
    if (authSummary.getStatus() == ValidationStatus.Success && authSummary.getUser() != null)
    {
      // remove the old session, create a new one
      sessionManager.removeSession(session, null, request);
      // Called again after removal, so it hands back a new session rather than the removed one.
      session = sessionManager.getSession(request, response);

      User user = authSummary.getUser();
      sessionManager.attachUserToSession(user, provider, session, summaryString, request);

      loginResult.setLoginSuccessful(true);
      loginResult.setUser(user);
      loginResult.setMessage(null);
    }

    else // failure case
    {
      String message = authSummary.getMessage();

      // Falls back to a bundled generic invalid-credentials text when the summary gives no
      // message.
      if (StringUtil.isEmpty(message))
      {
        message = BundleUtil.getMessage("security", "auth.impl.invalid.credentials");
      }

      // Only UserDenied counts as a wrong password. Continue, Error, or Success without a user are
      // all reported as an unknown username.
      EventType eventType = (authSummary.getStatus() == ValidationStatus.UserDenied ? EventType.FailedLogin_Password
          : EventType.FailedLogin_Username);

      // Unset id is used when no provider matched, so the event never carries a null provider id.
      AuthenticationEvent authEvent = new AuthenticationEvent(eventType, new Date(),
          authSummary.getAttemptedUsername(), summaryString,
          (provider != null ? provider.getId() : Id.UNSET_ID), session, request);

      AuthenticationListenerHelper.Factory.getInstance().fireAuthenticationEvent(authEvent);

      loginResult.setLoginSuccessful(false);
      loginResult.setUser(null);
      loginResult.setMessage(message);
    }

    return loginResult;
  }

  /**
   * Read-only outcome for callers; the setters are private, so only processLogin fills it in.
   */
  public static class LoginResult
  {
    private boolean _loginSuccessful;
    private User _user;
    private String _message;

    public boolean isLoginSuccessful()
    {
      return _loginSuccessful;
    }

    public User getUser()
    {
      return _user;
    }

    public String getMessage()
    {
      return _message;
    }

    private void setLoginSuccessful(boolean loginSuccessful)
    {
      _loginSuccessful = loginSuccessful;
    }

    private void setUser(User user)
    {
      _user = user;
    }

    private void setMessage(String message)
    {
      _message = message;
    }
  }
}
