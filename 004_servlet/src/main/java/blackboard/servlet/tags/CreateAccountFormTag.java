package blackboard.servlet.tags;

import blackboard.servlet.util.InterfaceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
  * This tag outputs the create account form by including the create account form JSP.  The link used
  * for creating an account is exposed in request scope and defaults to {@link #DEFAULT_LINK}.
  */
public class CreateAccountFormTag extends TagSupport
{
  public static final String CREATE_ACCOUNT_LINK_ATTRIBUTE = "createAccountForm.createAccountLink";

  public static final String DEFAULT_LINK = "/webapps/blackboard/execute/selfCreateUser?context=self_add";

  private static final String START_JSP = "/taglib/create-account-form.jsp";

  /**
   * Defaults to the self-create link; setting null exposes null to the included form.
   */
  private String createAccountLink = DEFAULT_LINK;

  public CreateAccountFormTag() {}

  public void setCreateAccountLink(String link)
  {
    createAccountLink = link;
  }

  public int doStartTag() throws JspTagException
  {
    try
    {
      // Exposed in request scope so the included form JSP can read the link under this attribute
      // name.
      pageContext.setAttribute(CREATE_ACCOUNT_LINK_ATTRIBUTE, createAccountLink, PageContext.REQUEST_SCOPE);

      InterfaceManager.includeNoFlush(pageContext, START_JSP);
      // The body is evaluated after the form JSP, so body content appears after the form markup.
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException e)
    {
      throw new JspTagException(e.getClass().getName() + ": " + e);
    }
    catch (ServletException e)
    {
      throw new JspTagException(e.getClass().getName() + ": " + e);
    }
  }
}
