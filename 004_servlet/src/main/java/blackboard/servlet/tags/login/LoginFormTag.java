package blackboard.servlet.tags.login;

import blackboard.platform.authentication.AuthenticationProvider;
import blackboard.platform.authentication.AuthenticationProviderManagerEx;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.security.SecurityDbUtil;
import blackboard.platform.security.authentication.HttpAuthManager;
import blackboard.portal.view.FramesetUtil;
import blackboard.servlet.renderer.login.AuthenticationProviderLoginFormRenderer;
import blackboard.servlet.renderer.login.LoginFormRenderer;
import blackboard.util.StringUtil;
import blackboard.util.UrlUtil;
import blackboard.util.XSSUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.DynamicAttributes;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Renders the login form, using the legacy renderer or the provider-based renderer depending on
 * how authentication is configured.
 */
public class LoginFormTag extends TagSupport implements DynamicAttributes
{
  private static final long serialVersionUID = -6333771371570578903L;

  private static final String PREVIEW_PARAM = "previewLoginPage";

  private boolean _showTitleBar = true;
  private String _titleBarText;
  private String _formText;
  private String _userNameFieldLabel;
  private String _passwordFieldLabel;
  private String _loginText;
  private String _forgotPasswordText;
  private String _target;
  private boolean _showCreateAccount;
  private boolean _reconciling = false;
  private String _createAccountText;
  private String _createAccountLink;
  private String _createAccountLinkText;

  //------------------- Methods for setting JSP attributes -------------------

  public void setShowTitleBar(boolean showTitleBar)
  {
    _showTitleBar = showTitleBar;
  }

  public void setTitleBarText(String titleBarText)
  {
    _titleBarText = titleBarText;
  }

  public void setFormText(String formText)
  {
    _formText = formText;
  }

  public void setUserNameFieldLabel(String userNameFieldLabel)
  {
    _userNameFieldLabel = userNameFieldLabel;
  }

  public void setPasswordFieldLabel(String passwordFieldLabel)
  {
    _passwordFieldLabel = passwordFieldLabel;
  }

  public void setLoginText(String loginText)
  {
    _loginText = loginText;
  }

  public void setForgotPasswordText(String forgotPasswordText)
  {
    _forgotPasswordText = forgotPasswordText;
  }

  public void setTarget(String target)
  {
    _target = target;
  }

  public void setReconciling(boolean b)
  {
    _reconciling = b;
  }

  public void setDynamicAttribute(String uri, String localName, Object value)
    throws JspException
  {
    // The value is cast to Boolean and unboxed, so a non-Boolean or null value throws here.
    if("showCreateAccount".equalsIgnoreCase(localName))
    {
      _showCreateAccount = (Boolean)value;
    }
    else if("createAccountText".equalsIgnoreCase(localName))
    {
      _createAccountText = (String)value;
    }
    else if("createAccountLink".equalsIgnoreCase(localName))
    {
      _createAccountLink = (String)value;
    }
    else if("createAccountLinkText".equalsIgnoreCase(localName))
    {
      _createAccountLinkText = (String)value;
    }
    else if("formBgColor".equalsIgnoreCase(localName) || "formFontColor".equalsIgnoreCase(localName) ||
            "formFontFace".equalsIgnoreCase(localName) || "formFontSize".equalsIgnoreCase(localName) ||
            "loginImgAlt".equalsIgnoreCase(localName) || "loginImgSrc".equalsIgnoreCase(localName) ||
            "passwordLinkText".equalsIgnoreCase(localName) ||
            "titleBarBgColor".equalsIgnoreCase(localName) || "titleBarFontColor".equalsIgnoreCase(localName) ||
            "titleBarFontFace".equalsIgnoreCase(localName) || "titleBarFontSize".equalsIgnoreCase(localName))
    {
      // Throw these away.
    }
    else
    {
      throw new JspException("Unknown attribute: " + localName);
    }
  }

  //--------------------------- TagSupport methods ---------------------------

  @Override
  public int doStartTag()
    throws JspTagException
  {
    try
    {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");

      String titleBarText = getPhrase(_titleBarText, "loginFormTag.have.an.account", bundle);
      String formText = getPhrase(_formText, "loginFormTag.please.enter.your.credentials", bundle);
      String userNameFieldLabel = getPhrase(_userNameFieldLabel, "loginFormTag.username", bundle);
      String passwordFieldLabel = getPhrase(_passwordFieldLabel, "loginFormTag.password", bundle);
      String loginButtonLabel = getPhrase(_loginText, "loginFormTag.login", bundle);
      String forgotPasswordText = getPhrase(_forgotPasswordText, "loginFormTag.forgot.your.password", bundle);
      String target = (_target == null ? "" : _target);

      boolean showForgotPassword = SecurityDbUtil.getRetrievePasswordAllowed();
      String forgotPasswordUrl = SecurityDbUtil.getForgotPasswordUrl();

      String newLoc = getNewLoc();
      String postUrl = getPostUrl();

      // Any value other than a case-insensitive "true", including an absent parameter, means not a
      // preview.
      boolean isPreview = Boolean.valueOf(pageContext.getRequest().getParameter(PREVIEW_PARAM));

      //AuthNG tweaks
      AuthenticationProviderManagerEx authProviderManager = AuthenticationProviderManagerEx.Factory.getInstance();
      // Only an explicit false "module" attribute counts as not the login module; absent means
      // login.
      if(!isLoginModule())
      {
        // Turn off global navigation if the mod we are displaying is not login
        pageContext.getRequest().setAttribute("globalNavigation", Boolean.FALSE);
      }

      // Query the renderer, and decide which one to use:
      //  If using Legacy auth, just use LoginFormRenderer, or
      //  if using NG auth, use the AuthenticationProviderLoginFormRenderer
      if(authProviderManager.isUsingLegacyAuth())
      {
        // These three values are only used by the legacy renderer, so they are computed only on
        // that path; getOneTimeToken creates a new challenge each time it runs.
        String authAction = getAuthAction();
        String remoteUser = getRemoteUser();
        String oneTimeToken = getOneTimeToken();

        LoginFormRenderer renderer = new LoginFormRenderer(_showTitleBar, titleBarText, formText, userNameFieldLabel, passwordFieldLabel,
                                                           loginButtonLabel, forgotPasswordText, target, postUrl, remoteUser,
                                                           showForgotPassword, forgotPasswordUrl, oneTimeToken, newLoc, authAction,
                                                           _showCreateAccount, _createAccountText, _createAccountLink,
                                                           _createAccountLinkText, _reconciling, isPreview);

        renderer.render(pageContext.getOut());
      }
      else
      {
        // The true argument is passed to both loads; the redirect list is then narrowed to
        // providers allowed for the request host.
        List<AuthenticationProvider> userPassProviders = authProviderManager.loadUserPassAuthenticationProviders(true);
        List<AuthenticationProvider> redirectProviders = authProviderManager.loadRedirectAuthenticationProviders(true);
        //filter the redirect providers for this host name
        redirectProviders = filterRedirectProvidersByHostName(redirectProviders, ((HttpServletRequest)pageContext.getRequest()).getServerName());

        // Redirect url will be the same url that brought the user here (that's already decoded as "newLoc"),
        // unless for some reason it is missing, then use the original default url as a fall back.
        String redirectReturnUrl = StringUtil.notEmpty(newLoc) ? newLoc : FramesetUtil.getDefaultTabUrl();
        // The return URL is made absolute against the current request, whether it came from
        // new_loc or the default tab.
        redirectReturnUrl = UrlUtil.calculateFullUrl((HttpServletRequest)pageContext.getRequest(), redirectReturnUrl);

        AuthenticationProviderLoginFormRenderer renderer =
          new AuthenticationProviderLoginFormRenderer(_showTitleBar,
                                                      titleBarText, formText, userNameFieldLabel, passwordFieldLabel, loginButtonLabel,
                                                      forgotPasswordText, target, postUrl,
                                                      showForgotPassword, forgotPasswordUrl,
                                                      newLoc, _showCreateAccount, _createAccountText, _createAccountLink, _createAccountLinkText,
                                                      userPassProviders, redirectProviders, redirectReturnUrl, isPreview);

        renderer.render(pageContext.getOut());
      }

      return Tag.EVAL_BODY_INCLUDE;
    }
    catch(Exception e)
    {
      throw new JspTagException("Unexpected exception", e);
    }
  }

  /**
   * Returns whether this login tag is the login module, based on the "module" request attribute.
   *
   * @return true if the current module is the login module (or the attribute is absent), false otherwise.
   */
  private boolean isLoginModule()
  {
    // The attribute is cast to Boolean, so a non-Boolean value would throw a ClassCastException.
    Boolean isLoginModule = (Boolean)pageContext.getRequest().getAttribute("module");
    return null == isLoginModule ? true : isLoginModule.booleanValue();
  }

  /**
   * Given a list of all the redirect authentication providers, returns
   * only those that are valid for this host.
   */
  private List<AuthenticationProvider> filterRedirectProvidersByHostName(List<AuthenticationProvider> redirectProviders, String serverName)
  {
    // A new list is built so the list returned by the manager is not modified; order is kept.
    List<AuthenticationProvider> result = new ArrayList<AuthenticationProvider>();

    for(AuthenticationProvider provider : redirectProviders)
    {
      if(provider.isHostAllowed(serverName))
      {
        result.add(provider);
      }
    }
    return result;
  }

  /**
   * Helper method to determine the url to which to post the login form.
   */
  private String getPostUrl()
  {
    String loginUri = "/webapps/login/";

    // The post target is made absolute from the current request, e.g. a request on host h yields a
    // full URL ending in "/webapps/login/".
    return UrlUtil.calculateFullUrl((HttpServletRequest)pageContext.getRequest(), loginUri);
  }

  /**
   * Helper method to determine the remote user.
   */
  private String getRemoteUser()
  {
    String remoteUserAttr = (String)pageContext.getRequest().getAttribute("remote-user");
    if(remoteUserAttr == null)
      remoteUserAttr = "";

    return remoteUserAttr;
  }

  /**
   * Helper method to determine the one time token.
   */
  private String getOneTimeToken()
  {
    HttpAuthManager authMgr = new HttpAuthManager((HttpServletRequest)pageContext.getRequest(), (HttpServletResponse)pageContext.getResponse());
    String challenge = authMgr.generateChallenge();
    if(challenge == null)
      challenge = "";

    return challenge;
  }

  /**
   * Helper method to retrieve the new_loc parameter.
   */
  private String getNewLoc()
  {
    // Absent new_loc becomes "" so later calls never see null.
    String newLoc = pageContext.getRequest().getParameter("new_loc");
    if(newLoc == null)
      newLoc = "";

    // Any value containing an http or https scheme, in any case, is dropped, which restricts the
    // redirect to relative locations; the remaining value is also passed through the XSS filter.
    String lowerLoc = newLoc.toLowerCase();
    if(lowerLoc.contains("http:") ||
       lowerLoc.contains("https:"))
    {
      newLoc = "";
    }
    newLoc = XSSUtil.filter(newLoc, true);

    return newLoc;
  }

  private String getAuthAction()
  {
    // External auth uses the "reconcile" action
    String authAction = "login";
    // External authentication posts the "reconcile" action instead of "login".
    if(HttpAuthManager.isExternalAuth())
      authAction = "reconcile";

    return authAction;
  }

  /**
   * Private utility method for pulling a phrase out of the resource bundle, unless it's already
   * specified as an attribute in the tag.
   */
  private String getPhrase(String value, String languageKey, BbResourceBundle bundle)
  {
    // Empty means null or blank per StringUtil, so an attribute set to "" still gets the localized
    // default.
    if(StringUtil.isEmpty(value))
      return bundle.getString(languageKey);
    else
      return value;
  }
}
