/*
 * Renders a course page's titlebar between a start JSP and an end JSP. doStartTag finds the
 * course, first from the session's course context and then from an enclosing CoursePageTag. It
 * derives the text color and background image path from the course's button style, and sets title,
 * background, bgcolor and textColor in request scope before including the start JSP. doEndTag
 * includes the end JSP after the body. The background color is always the fixed BGCOLOR, whatever
 * the course.
 */
package blackboard.servlet.tags;

import blackboard.data.course.ButtonStyle;
import blackboard.data.course.Course;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.session.BbSession;
import blackboard.platform.session.BbSessionManagerService;
import blackboard.platform.session.BbSessionManagerServiceFactory;
import blackboard.platform.session.CourseContext;
import blackboard.servlet.util.InterfaceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
  * This tag defines the titlebar of a course page.  It must be in the course context or within an
  * enclosing CoursePageTag so that the tag has access to the course data.
  *
  * @see blackboard.servlet.tags.CoursePageTag
  */
public class CourseTitlebarTag extends TagSupport
{
public static final String TITLE_ATTRIBUTE = "title";

public static final String BACKGROUND_ATTRIBUTE = "background";

public static final String BG_COLOR_ATTRIBUTE = "bgcolor";

public static final String TEXT_COLOR_ATTRIBUTE = "textColor";

  /**
   * Fixed background color: getBgColor and the bgcolor request attribute both use it, and no
   * setter changes it.
   */
  private static final String BGCOLOR = "#003366";

  private static final String START_JSP = "/taglib/course-titlebar-start.jsp";

  private static final String END_JSP = "/taglib/course-titlebar-end.jsp";

  private static final String TAG_NAME = "CourseTitlebarTag";

  String _interfaceName = "standard";

  private String _title;

  /**
   * Stays empty unless the course's button style yields both a type and a name.
   */
  private String _background = "";

  private final String _bgcolor = BGCOLOR;

  /**
   * Default text color, replaced by the button style's text color when the course has one.
   */
  private String _textColor = "#ffffff";

  public void setTitle(String title) { _title = title; }
  public String getTitle() { return _title; }

  public String getBgColor() { return BGCOLOR; }
  public String getBgImg() { return _background; }
  public String getTextColor() { return _textColor; }

  public int doStartTag() throws JspTagException
  {
    // fetch color/background image info
    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();

    BbSessionManagerService sessionService = BbSessionManagerServiceFactory.getInstance();
    BbSession bbSession = sessionService.getSession(req);
    CourseContext ctx = bbSession.lookupCourseContext(req);

    Course theCourse = null;
    try
    {
      theCourse = ctx.getCourse();
    }
    catch (KeyNotFoundException ke)
    {
      // Lookup errors are logged and not thrown, so the tag can still fall back to an enclosing
      // CoursePageTag.
      LogServiceFactory.getInstance().logError("KeyNotFoundException in " + TAG_NAME + ": " + ke.toString());
    }
    catch (PersistenceException pe)
    {
      LogServiceFactory.getInstance().logError("PersistenceException in " + TAG_NAME + ": " + pe.toString());
    }

    // The enclosing CoursePageTag is consulted only when the context gave no course, and without
    // either one the tag fails. An enclosing tag whose page course is null still passes, which
    // leaves theCourse null and the defaults in place.
    if(theCourse == null)
    {
      CoursePageTag cp = (CoursePageTag)findAncestorWithClass(this, CoursePageTag.class);

      if (cp != null)
        theCourse = cp.getPageCourse();
      else
        throw new JspTagException(TAG_NAME + " must have enclosing CoursePageTag or must be in the Course context.");
    }

    ButtonStyle bs = null;

    if (theCourse != null)
    {
      bs = theCourse.getButtonStyle();
    }

    if (bs != null)
    {
      _textColor = bs.getTextColor();
      String strName = bs.getName();
      // For example, an external type string of "a.b.Dark" becomes "dark". A string with no dot is
      // kept whole and lower-cased, since lastIndexOf returns -1 and the substring starts at 0.
      String strType = bs.getType().toExternalString();

      // keep only the part after the last dot, lower-cased
      strType = strType.substring(strType.lastIndexOf(".") + 1).toLowerCase();
      if (strType != null && strName != null)
      {
        // With type "dark" and name "Blue", the path becomes /images/ci/cnavbtns/dark/Blue/bg.gif.
        _background =  "/images/ci/cnavbtns/" + strType + "/" + strName + "/bg.gif";
      }
    }

    try
    {
      // Request scope makes these values visible to the included start and end JSPs.
      pageContext.setAttribute(TITLE_ATTRIBUTE, _title, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute(BACKGROUND_ATTRIBUTE, _background, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute(BG_COLOR_ATTRIBUTE, _bgcolor, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute(TEXT_COLOR_ATTRIBUTE, _textColor, PageContext.REQUEST_SCOPE);

      // The start JSP is written before the body, which is then included as is.
      InterfaceManager.includeNoFlush(pageContext, START_JSP);
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException e)
    {
      throw new JspTagException("IOException in " + TAG_NAME + ": " + e);
    }
    catch (ServletException e)
    {
      throw new JspTagException("ServletException in " + TAG_NAME + ": " + e);
    }
  }

  public int doEndTag() throws JspTagException
  {
    try
    {
      // The end JSP closes the titlebar after the body; an include failure becomes a
      // JspTagException.
      InterfaceManager.includeNoFlush(pageContext, END_JSP);
      return EVAL_PAGE;
    }
    catch (IOException e)
    {
      throw new JspTagException ("IOException in " + TAG_NAME + ": " + e);
    }
    catch (ServletException e)
    {
      throw new JspTagException("ServletException in " + TAG_NAME + ": " + e);
    }
  }
}
