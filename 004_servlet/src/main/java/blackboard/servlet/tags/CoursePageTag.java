/*
 * Opens a course page: doStartTag settles on one course, publishes it for the page, then includes
 * the page-start JSP and lets the body render. The course comes from the course attribute if set,
 * otherwise from the session's course context, otherwise by loading the id given in the course id
 * attribute. The chosen course is kept in _pageCourse so that nested tags such as
 * CourseTitlebarTag can read it through getPageCourse. Both the course and the course id attribute
 * are set in request scope under "course" and "courseId".
 */
package blackboard.servlet.tags;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.course.CourseDbLoader;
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
  * Defines the beginning of a course page.  The course is taken from the course attribute, the session's
  * course context or, failing those, loaded by the course id.  The course and course id are exposed in
  * request scope and the page start JSP is included before the body.
  *
  * @see blackboard.servlet.tags.CourseTitlebarTag
  */
public class CoursePageTag extends TagSupport
{
private static final long serialVersionUID = -5742591781738003427L;

  public static final String COURSE_ID_ATTRIBUTE = "courseId";

  public static final String COURSE_ATTRIBUTE = "course";

  private static final String START_JSP = "/taglib/course-page-start.jsp";

  private static final String TAG_NAME = "CoursePageTag";

  /**
   * These fields are transient, so they are skipped if the tag is serialized; they hold values set
   * by the page for one use.
   */
  private transient Course _course;

  private transient Id _courseId;

  /**
   * Set by doStartTag and null before it runs; it stays null when no source yields a course.
   */
  private transient Course _pageCourse;

  public CoursePageTag()
  {
    super();
  }

  public void setCourse(Course course)
  {
    _course = course;
  }

  public Course getCourse()
  {
    return _course;
  }

  public void setCourseId(Id courseId)
  {
    _courseId = courseId;
  }

  public Id getCourseId()
  {
    return _courseId;
  }

  /**
   * The course of the current page: the course attribute, the context's course or the one loaded by the course id.
   */
  Course getPageCourse()
  {
    return _pageCourse;
  }

  public int doStartTag() throws JspTagException
  {
    Course course = _course;
    if (course == null)
    {
      HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
      BbSessionManagerService sessionService = BbSessionManagerServiceFactory.getInstance();
      BbSession bbSession = sessionService.getSession(req);
      // The context's course is read only when no course attribute was given. A missing key or a
      // persistence error here is only logged at debug level, and the lookup falls through to
      // loading by id.
      CourseContext ctx = bbSession.lookupCourseContext(req);

      try
      {
        course = ctx.getCourse();
      }
      catch (KeyNotFoundException ke)
      {
        LogServiceFactory.getInstance().logDebug("KeyNotFoundException in CoursePageTag: " + ke.toString());
      }
      catch (PersistenceException pe)
      {
        LogServiceFactory.getInstance().logDebug("PersistenceException in CoursePageTag: " + pe.toString());
      }
    }

    try
    {
      // Loading by id happens only when both earlier sources gave nothing; if _courseId is also
      // null, course stays null and null is what gets published.
      if (course == null && _courseId != null)
      {
        CourseDbLoader cl = CourseDbLoader.Default.getInstance();
        course = cl.loadById(_courseId);
      }

      _pageCourse = course;
      pageContext.setAttribute(COURSE_ATTRIBUTE, course, PageContext.REQUEST_SCOPE);
      // The course id is published as given by the attribute, not taken from the course, so it is
      // null whenever the course came only from the attribute or the context.
      pageContext.setAttribute(COURSE_ID_ATTRIBUTE, _courseId, PageContext.REQUEST_SCOPE);

      // The start JSP is included before the body is evaluated, so it can read the request
      // attributes set just above.
      InterfaceManager.includeNoFlush(pageContext, START_JSP);
      return EVAL_BODY_INCLUDE;
    }
    catch (IOException e)
    {
      // Every failure is logged at error level and rethrown as a JspTagException carrying the
      // exception's text; the last catch also covers any other exception, such as a runtime error
      // from the loader.
      LogServiceFactory.getInstance().logError("IOException in " + TAG_NAME + ": " + e.toString());
      throw new JspTagException("IOException in " + TAG_NAME + ": " + e.toString());
    }
    catch (ServletException e)
    {
      LogServiceFactory.getInstance().logError("ServletException in " + TAG_NAME + ": " + e.toString());
      throw new JspTagException("ServletException in " + TAG_NAME + ": " + e.toString());
    }
    catch (PersistenceException e)
    {
      LogServiceFactory.getInstance().logError("PersistenceException in " + TAG_NAME + ": " + e.toString());
      throw new JspTagException("PersistenceException in " + TAG_NAME + ": " + e.toString());
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception in " + TAG_NAME + ": " + e.toString());
      throw new JspTagException("Exception in " +TAG_NAME + ": " + e.toString());
    }
  }

  public int doEndTag()
  {
    // Nothing is written at the end tag; the rest of the page is evaluated.
    return EVAL_PAGE;
  }
}
