/*
 * Supplies the provider-specific half of the shared login form: the base class's render asks this
 * subclass for its template path, then for extra parameters. Those extras describe two provider
 * lists, providers that take a username and password and providers that redirect, plus the URL to
 * return to after a redirect. Scripts are queued with the per-thread resource include helper when
 * that helper is enabled; otherwise the template is told to write them itself.
 */
package blackboard.servlet.renderer.login;

import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.external.RendererTemplate;

import java.util.List;

/**
 * Renders AuthenticationProvider-specific login form.
 *
 */
public class AuthenticationProviderLoginFormRenderer extends BaseLoginFormRenderer
{
  /**
   * Group name passed with each script file queued on the include helper.
   */
  private final static String AUTH_PROVIDER_LOGIN_JS_GROUP = "authLogin";
  private final List<AuthenticationProvider> _redirectProviders;
  private final String _redirectReturnUrl;
  private final List<AuthenticationProvider> _userPassProviders;

  public AuthenticationProviderLoginFormRenderer(
      boolean showTitleBar,
      String titleBarText,
      String formText,
      String userNameFieldLabel,
      String passwordFieldLabel,
      String loginButtonLabel,
      String forgotPasswordText,
      String target,
      String postUrl,
      boolean showForgotPassword,
      String forgotPasswordUrl,
      String newLoc,
      boolean showCreateAccount,
      String createAccountText,
      String createAccountLink,
      String createAccountLinkText,
      List<AuthenticationProvider> userPassProviders,
      List<AuthenticationProvider> redirectProviders,
      String redirectReturnUrl,
      boolean isPreview)
  {
    super(showTitleBar,
      titleBarText,
      formText,
      userNameFieldLabel,
      passwordFieldLabel,
      loginButtonLabel,
      forgotPasswordText,
      target,
      postUrl,
      showForgotPassword,
      forgotPasswordUrl,
      newLoc,
      showCreateAccount,
      createAccountText,
      createAccountLink,
      createAccountLinkText,
      isPreview);

    _userPassProviders = userPassProviders;
    _redirectProviders = redirectProviders;
    _redirectReturnUrl = redirectReturnUrl;
  }

  @Override
  protected String getTemplate()
  {
    return "login/authenticationProviderLoginForm.vm";
  }

  @Override
  protected void populateAdditionalTemplateAttributes(RendererTemplate template)
  {
    JspResourceIncludeUtil jspIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    if(jspIncludeUtil.isEnabled())
    {
      jspIncludeUtil.addJsFile("/javascript/cookie.js", AUTH_PROVIDER_LOGIN_JS_GROUP);
    	jspIncludeUtil.addJsFile("/javascript/validate_login.js", AUTH_PROVIDER_LOGIN_JS_GROUP);
    }

  	// Exactly one script path applies: when the helper is enabled the files were queued above and
  	// outputScripts is false; otherwise outputScripts is true.
  	template.setParameter("outputScripts", !jspIncludeUtil.isEnabled());
    // Both provider lists must be non-null because isEmpty is called on each during render; an
    // empty list turns the matching flag off.
    template.setParameter("hasUserPassProviders", !_userPassProviders.isEmpty());
    template.setParameter("hasRedirectProviders", !_redirectProviders.isEmpty());
    template.setParameter("redirectProviders", _redirectProviders);
    template.setParameter("redirectReturnUrl", _redirectReturnUrl);
  }
}
