package blackboard.servlet.helper;

import blackboard.data.content.Content;
import blackboard.data.course.Course;
import blackboard.data.navigation.NavigationItemControl;
import blackboard.persist.Id;
import blackboard.persist.content.ContentDbLoader;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.data.Breadcrumb;
import blackboard.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the crumbs of a breadcrumb bar: the course, the navigation item's ancestors and the item
 * itself, the content folders down to the current content, then any crumbs given by the page.
 */
public class BreadcrumbHelper
{
  /**
   * The course id is appended in its external string form.
   */
  private static final String COURSE_HOME_URL = "/webapps/blackboard/execute/courseMain?course_id=";

  private final NavigationItemControl _nic;
  private final String _environment;
  private final String _target;
  private final List<Breadcrumb> _breadcrumbs;
  private final boolean _suppressCourse;
  private final boolean _suppressContentHierarchy;
  private final boolean _skipLastContentCrumb;
  private final HttpServletRequest _request;

  public BreadcrumbHelper(NavigationItemControl nic, String environment, String target, List<Breadcrumb> breadcrumbs,
                          boolean suppressCourse, boolean suppressContentHierarchy, HttpServletRequest request)
  {
    // This shorter form keeps the crumb of the current content itself.
    this(nic, environment, target, breadcrumbs, suppressCourse, suppressContentHierarchy, false, request);
  }

  /**
   * @param nic the navigation item of the page, or null
   * @param environment the breadcrumb environment ("portal", "sys_admin", ...), or null
   * @param target the frame the crumbs open in, or null
   * @param breadcrumbs crumbs given by the page, added last; may be null
   * @param suppressCourse true to leave out the course crumb
   * @param suppressContentHierarchy true to leave out the content folder crumbs
   * @param skipLastContentCrumb true to leave out the crumb of the current content itself
   * @param request the request, giving the current content (content_id)
   */
  public BreadcrumbHelper(NavigationItemControl nic, String environment, String target, List<Breadcrumb> breadcrumbs,
                          boolean suppressCourse, boolean suppressContentHierarchy, boolean skipLastContentCrumb,
                          HttpServletRequest request)
  {
    _nic = nic;
    _environment = environment;
    _target = target;
    _breadcrumbs = breadcrumbs;
    _suppressCourse = suppressCourse;
    _suppressContentHierarchy = suppressContentHierarchy;
    _skipLastContentCrumb = skipLastContentCrumb;
    _request = request;
  }

  public List<Breadcrumb> generateBreadcrumbs() throws Exception
  {
    List<Breadcrumb> crumbs = new ArrayList<Breadcrumb>();
    Context ctx = ContextManagerFactory.getInstance().getContext();
    // With no course in the context, neither the course crumb nor the content crumbs are added.
    Course course = ctx.getCourse();
    // Portal and system admin pages are outside any course.
    boolean inCourse = course != null && !"portal".equals(_environment) && !"sys_admin".equals(_environment);
    if (inCourse && !_suppressCourse)
    {
      // The course crumb links to the course home page.
      crumbs.add(new Breadcrumb(course.getTitle(), COURSE_HOME_URL + course.getId().toExternalString(), _target));
    }

    if (_nic != null)
    {
      // Ancestors come nearest first, so they are reversed to run from the top down.
      List<NavigationItemControl> ancestors = new ArrayList<NavigationItemControl>(_nic.loadAncestors());
      Collections.reverse(ancestors);
      // The item itself goes last, after all of its ancestors.
      ancestors.add(_nic);
      for (NavigationItemControl item : ancestors)
      {
        // Items without a label are skipped, but their ancestors and the items below them still
        // appear.
        if (StringUtil.notEmpty(item.getLabel()))
        {
          crumbs.add(new Breadcrumb(item.getLabel(), item.getUrl(), _target));
        }
      }
    }

    // Content crumbs need a course, so outside one they are skipped even when content_id is
    // present.
    if (inCourse && !_suppressContentHierarchy)
    {
      addContentCrumbs(crumbs);
    }

    if (_breadcrumbs != null)
    {
      // Page-given crumbs always come last, whatever else was suppressed.
      crumbs.addAll(_breadcrumbs);
    }
    return crumbs;
  }

  /**
   * Adds one crumb per content folder from the top down to the current content.
   */
  private void addContentCrumbs(List<Breadcrumb> crumbs)
  {
    // With no request or no content_id, there is no content path to add.
    String contentId = _request == null ? null : _request.getParameter("content_id");
    if (StringUtil.isEmpty(contentId))
    {
      return;
    }
    try
    {
      List<Content> path = new ArrayList<Content>(ContentDbLoader.Default.getInstance()
          .loadContentPath(Id.generateId(Content.DATA_TYPE, contentId)));
      // Dropping the last entry leaves out the current content itself; an empty path is left as it
      // is.
      if (_skipLastContentCrumb && !path.isEmpty())
      {
        path.remove(path.size() - 1);
      }
      for (Content content : path)
      {
        // Content crumbs get a null URL.
        crumbs.add(new Breadcrumb(content.getTitle(), null, _target));
      }
    }
    catch (Exception e)
    {
      // A bad id or a failed load only logs a warning; the crumbs added so far are still returned.
      LogServiceFactory.getInstance().logWarning("Could not load the content path of " + contentId, e);
    }
  }
}
