/*
 * Collects the settings common to every login form and writes them into a template in one fixed
 * sequence: load the template named by the subclass, set the shared parameters, let the subclass
 * add its own, then evaluate into the writer. Subclasses supply only the template path and the
 * extra parameters, so the shared parameter names are the same for every form. All values are
 * captured at construction, including the static resource version, which is read once from the
 * include helper rather than at render time.
 */
package blackboard.servlet.renderer.login;

import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.platform.servlet.WebAppUtil;
import blackboard.servlet.renderer.BaseRenderer;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * This class renders out a login form block. It is the base class for the
 * renderers that render the standard login form and the form for an external
 * provider of authentication.
 */
public abstract class BaseLoginFormRenderer extends BaseRenderer
{
  /**
   * Initialized to true, but the constructor always overwrites it, so the caller's value is what
   * renders.
   */
  private boolean _showTitleBar = true;
  private final String _titleBarText;
  private final String _formText;
  private final String _userNameFieldLabel;
  private final String _passwordFieldLabel;
  private final String _loginButtonLabel;
  private final String _forgotPasswordText;
  private final String _target;
  private final String _postUrl;
  private final boolean _showForgotPassword;
  private final String _forgotPasswordUrl;
  private final String _newLoc;
  /**
   * Not a constructor argument: read from the resource include helper when the renderer is built
   * and passed to the template as version.
   */
  private final String _version;
  private final boolean _showCreateAccount;
  private final String _createAccountText;
  private final String _createAccountLink;
  private final String _createAccountLinkText;
  private final boolean _isPreview;

  public BaseLoginFormRenderer(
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
      boolean isPreview)
  {
    _showTitleBar = showTitleBar;
    _titleBarText = titleBarText;
    _formText = formText;
    _userNameFieldLabel = userNameFieldLabel;
    _passwordFieldLabel = passwordFieldLabel;
    _loginButtonLabel = loginButtonLabel;
    _forgotPasswordText = forgotPasswordText;
    _target = target;
    _showForgotPassword = showForgotPassword;
    _forgotPasswordUrl = forgotPasswordUrl;
    _postUrl = postUrl;
    _newLoc = newLoc;
    _showCreateAccount = showCreateAccount;
    _createAccountText = createAccountText;
    _createAccountLink = createAccountLink;
    _createAccountLinkText = createAccountLinkText;
    _version = JspResourceIncludeUtil.getStaticResourceVersion();
    _isPreview = isPreview;
  }

  /**
   * Path of the template to load; called once per render, before any parameter is set.
   */
  protected abstract String getTemplate();
  /**
   * Hook called after all shared parameters are set and just before evaluation; it is the
   * subclass's only point to add parameters to the template.
   */
  protected abstract void populateAdditionalTemplateAttributes(RendererTemplate template);

  @Override
  public void render(Writer w) throws IOException
  {
    RendererTemplate template = RendererTemplateFactory.getInstance().loadTemplate(getTemplate());

    // Registered web application context names are fetched on every render, not cached, so
    // applications registered after construction still appear.
    List<String> webappsToClear = WebAppUtil.getRegisteredWebAppContextNames();
    template.setParameter("isPreview", _isPreview);
    template.setParameter("webappsToClear", webappsToClear);

    template.setParameter("showTitleBar", _showTitleBar);
    template.setParameter("titleBarText", _titleBarText);
    template.setParameter("formText", _formText);
    template.setParameter("userNameFieldLabel", _userNameFieldLabel);
    template.setParameter("passwordFieldLabel", _passwordFieldLabel);
    template.setParameter("loginButtonLabel", _loginButtonLabel);
    template.setParameter("forgotPasswordText", _forgotPasswordText);
    template.setParameter("target", _target);
    template.setParameter("postUrl", _postUrl);
    template.setParameter("showForgotPassword", _showForgotPassword);
    template.setParameter("forgotPasswordUrl", _forgotPasswordUrl);
    template.setParameter("newLoc", _newLoc);
    template.setParameter("showCreateAccount", _showCreateAccount);
    template.setParameter("createAccountText", _createAccountText);
    template.setParameter("createAccountLink", _createAccountLink);
    template.setParameter("createAccountLinkText", _createAccountLinkText);
    template.setParameter("version", _version);

    populateAdditionalTemplateAttributes(template);

    template.evaluate(w);
  }
}
