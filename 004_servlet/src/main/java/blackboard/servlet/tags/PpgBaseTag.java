/*
 * Writes an HTML base element whose href is the full URL of the current course's web root
 * directory, so relative links on the page resolve against the course's files. Nothing is written
 * outside a course context, and any failure is wrapped in a JspTagException.
 */
package blackboard.servlet.tags;

import blackboard.data.course.Course;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.filesystem.FileSystemServiceFactory;
import blackboard.platform.filesystem.manager.CourseFileManager;
import blackboard.util.UrlUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * A tag which outputs an HTML &lt;base&gt; tag pointing at the web root directory of the
 * current course.
 */
public class PpgBaseTag extends TagSupport
{
  /**
   * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
   */
  public int doEndTag() throws JspException
  {
    try
    {
      ContextManager cm = ContextManagerFactory.getInstance();
      Course course = cm.getContext().getCourse();
      if(course != null)
      {

        HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
        CourseFileManager cMgr = (CourseFileManager)FileSystemServiceFactory.getInstance().getFileManager(Course.DATA_TYPE);
        // calculateFullUrl turns the course file manager's web root directory into an absolute URL
        // for this request.
        String url = UrlUtil.calculateFullUrl(req, cMgr.getWebRootDirectory(course.getCourseId()));
        pageContext.getOut().write("<base href=\"" + url + "\">");
      }
      return EVAL_PAGE;
    }
    catch(Exception e)
    {
      throw new JspTagException(e);
    }
  }
}
