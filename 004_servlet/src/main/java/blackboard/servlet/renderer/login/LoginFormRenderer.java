/*
 * Supplies the standard username and password form to the shared login form base: it names the
 * template and adds the remote user, one-time token, auth action and a flag that controls whether
 * login prompts appear. Its scripts are queued with the per-thread include helper when enabled;
 * otherwise the template is told to output them itself. The prompt flag comes from the HTTP
 * authentication configuration and is forced on while reconciling.
 */
package blackboard.servlet.renderer.login;

import blackboard.platform.security.authentication.HttpAuthConfig;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.external.RendererTemplate;

/**
 * This class renders out the standard username/password login form.
 */
public class LoginFormRenderer extends BaseLoginFormRenderer
{
  private final static String LOGIN_JS_GROUP = "login";
  private final String _remoteUser;
  private final String _oneTimeToken;
  private final String _authAction;
  private final boolean _reconciling;

  public LoginFormRenderer(
      boolean showTitleBar,
      String titleBarText,
      String formText,
      String userNameFieldLabel,
      String passwordFieldLabel,
      String loginButtonLabel,
      String forgotPasswordText,
      String target,
      String postUrl,
      String remoteUser,
      boolean showForgotPassword,
      String forgotPasswordUrl,
      String oneTimeToken,
      String newLoc,
      String authAction,
      boolean showCreateAccount,
      String createAccountText,
      String createAccountLink,
      String createAccountLinkText,
      boolean reconciling,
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

    _remoteUser = remoteUser;
    _oneTimeToken = oneTimeToken;
    _authAction = authAction;
    _reconciling = reconciling;
  }

  @Override
  protected String getTemplate()
  {
    return "login/loginForm.vm";
  }

  @Override
  protected void populateAdditionalTemplateAttributes(RendererTemplate template)
  {
    JspResourceIncludeUtil jspIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    if(jspIncludeUtil.isEnabled())
    {
    	jspIncludeUtil.addJsFile("/javascript/base64.js", LOGIN_JS_GROUP);
	    jspIncludeUtil.addJsFile("/javascript/md5.js", LOGIN_JS_GROUP);
	    jspIncludeUtil.addJsFile("/javascript/md5-legacy.js", LOGIN_JS_GROUP);
    	jspIncludeUtil.addJsFile("/javascript/validate_login.js", LOGIN_JS_GROUP);
    	jspIncludeUtil.addJsFile("/javascript/cookie.js", LOGIN_JS_GROUP);
    }

    template.setParameter("outputScripts", !jspIncludeUtil.isEnabled());
    template.setParameter("remoteUser", _remoteUser);
    // The suppress setting is resolved through three fallbacks: a failed lookup keeps false, a
    // null result becomes false, and reconciling forces false whatever was read.
    Object value = Boolean.FALSE;
    try
    {
      value = HttpAuthConfig.getInstance().getProperty("suppress");
    }
    catch(Exception ignore)
    {
      // suppress setting unavailable; keep the default
    }

    if(value == null)
    {
      value = Boolean.FALSE;
    }

    // Reconciling overrides configuration, so prompts are shown even when suppress is true.
    if(_reconciling)
    {
      value = Boolean.FALSE;
    }

    // The value is cast to Boolean, so the suppress property must hold a Boolean or be absent;
    // suppress true gives showLoginPrompts false, while false or unset gives true.
    template.setParameter("showLoginPrompts", !((Boolean)value).booleanValue());
    template.setParameter("oneTimeToken", _oneTimeToken);
    template.setParameter("authAction", _authAction);
  }
}
