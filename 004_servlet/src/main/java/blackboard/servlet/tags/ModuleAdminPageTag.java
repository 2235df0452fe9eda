package blackboard.servlet.tags;

import blackboard.servlet.util.InterfaceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This is Module Admin Page Tag extends TagSupport class.
 */

public class ModuleAdminPageTag extends TagSupport
{
  //VARIABLES
  /**
   * Request attribute under which this tag is stored so that nested
   * content can access it.
   */
  public static final String REQUEST_ATTRIBUTE = "blackboard.servlet.tags.ModuleAdminPageTag";

  /**
   * Tag type.
   */
  private static final String TAG_NAME = "ModuleAdminPageTag";

  /**
   * JSP filepath for the start Module Admin Page Tag
   */
  private static final String START_JSP = "/taglib/module-admin-page-start.jsp";

  /**
   * JSP filepath for the end Module Admin Page Tag
   */
  private static final String END_JSP = "/taglib/module-admin-page-end.jsp";

  /**
   * Title of the page
   */
  private String _title;
  /**
   * Icon URL of the page
   */
  private String _iconUrl;

  public ModuleAdminPageTag()
  {
  }

  /*
   * Set the page title
   */
  public void setTitle(String title)
  {
    _title = title;
  }

  public String getTitle()
  {
    return _title;
  }

  /*
   * Set iconUrl
   */
  public void setIconUrl(String iconUrl)
  {
    _iconUrl = iconUrl;
  }

  /*
   * Get iconUrl
   */
  public String getIconUrl()
  {
    return _iconUrl;
  }

  /*
   * @return EVAL_BODY_INCLUDE
   */
  public int doStartTag() throws JspTagException
  {
    try
    {
      // The tag stores itself under REQUEST_ATTRIBUTE before the start JSP is included, so that
      // JSP can read the title and icon URL.
      pageContext.setAttribute(REQUEST_ATTRIBUTE, this, PageContext.REQUEST_SCOPE);
      InterfaceManager.includeNoFlush(pageContext, START_JSP);
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException ioe)
    {
      // The cause is added only as text in the message, not as a chained exception.
      throw new JspTagException("IOException in " + TAG_NAME + ": " + ioe);
    }
    catch (ServletException se)
    {
      throw new JspTagException("ServletException in " + TAG_NAME + ": " + se);
    }
  }

  /*
   * @return EVAL_PAGE
   */
  public int doEndTag() throws JspTagException
  {
    try
    {
      InterfaceManager.includeNoFlush(pageContext, END_JSP);
      return EVAL_PAGE;
    }
    catch (IOException ioe)
    {
      throw new JspTagException("IOException in " + TAG_NAME + ": " + ioe);
    }
    catch (ServletException se)
    {
      throw new JspTagException("ServletException in " + TAG_NAME + ": " + se);
    }
  }
}
