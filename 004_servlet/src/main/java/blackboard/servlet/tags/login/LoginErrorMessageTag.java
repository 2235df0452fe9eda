/*
 * Writes the login error message taken from the request attribute "msg", unless the configured
 * HTTP authentication module asks for errors to be suppressed on this load. Nothing is written
 * when the message is empty, and the body is always included.
 */
package blackboard.servlet.tags.login;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.security.EscapeUtility;
import blackboard.platform.security.authentication.HttpAuthConfig;
import blackboard.platform.security.authentication.HttpAuthModule;
import blackboard.servlet.renderer.login.LoginErrorMessageRenderer;
import blackboard.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
  Renders the login error message, if there is one.
*/
public class LoginErrorMessageTag extends TagSupport
{
  private static final long serialVersionUID = 1077071846054100087L;

  @Override
  public int doStartTag()
    throws JspTagException
  {
    try
    {
      String errorMessage = getErrorMessage();
      // An empty or null message, including the suppressed first-load case, produces no output.
      if(StringUtil.notEmpty(errorMessage))
      {
        LoginErrorMessageRenderer renderer = new LoginErrorMessageRenderer(errorMessage);
        renderer.render(pageContext.getOut());
      }
      return Tag.EVAL_BODY_INCLUDE;
    }
    catch(Exception e)
    {
      throw new JspTagException("Unexpected exception", e);
    }
  }

  private String getErrorMessage()
  {
    if(isInitialPageLoad())
      return null;

    // The message is escaped for an HTML attribute context before it reaches the renderer.
    return EscapeUtility.escapeForHTMLAttribute((String)pageContext.getRequest().getAttribute("msg"));
  }

  private boolean isInitialPageLoad()
  {
    ConfigurationService cfg = ConfigurationServiceFactory.getInstance();
    // The module is chosen by the "bbconfig.auth.type" property, and that module decides whether
    // the request counts as a first load.
    HttpAuthModule authModule = HttpAuthConfig.getModule(cfg.getBbProperty("bbconfig.auth.type"));
    return authModule.suppressFirstLoadError((HttpServletRequest)pageContext.getRequest());
  }
}
