package blackboard.cms.platform.contentsystem.search;

import blackboard.cms.util.ContextCachingLSLoader;
import blackboard.data.course.Course;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.contentsystem.service.ContentSystemServiceExFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Restricts a search to the home folders of the courses (or organizations) of one service level
 * that the current user is enrolled in; the courses are read when the condition is written.
 */
public class SearchMembershipCriterion extends SearchCriterion
{
  private final Course.ServiceLevel _serviceLevel;

  public SearchMembershipCriterion(Course.ServiceLevel serviceLevel)
  {
    _serviceLevel = serviceLevel;
  }

  public Course.ServiceLevel getServiceLevel()
  {
    return _serviceLevel;
  }

  /**
   * @return the courses of the current user with this criterion's service level
   */
  protected List<Course> loadCourses()
  {
    List<Course> courses = new ArrayList<Course>();
    try
    {
      // The courses are read on each appendDasl call, for the user of the current platform
      // context.
      for (Course course : ContextCachingLSLoader.loadCoursesByUserId(
          ContextManagerFactory.getInstance().getContext().getUser().getId()))
      {
        // A null service level keeps every course of the user.
        if (_serviceLevel == null || _serviceLevel.equals(course.getServiceLevelType()))
        {
          courses.add(course);
        }
      }
    }
    catch (PersistenceException e)
    {
      // appendDasl cannot throw checked exceptions, so the failure is rethrown unchecked.
      throw new PersistenceRuntimeException(e);
    }
    return courses;
  }

  /**
   * @return the folder of the course this criterion allows, or null for none
   */
  protected String getCourseFolder(Course course)
  {
    return ContentSystemServiceExFactory.getInstance().getDocumentManagerEx().getHomeDirectory(course);
  }

  @Override
  public void appendDasl(StringBuilder sb)
  {
    List<SearchCriterion> folders = new ArrayList<SearchCriterion>();
    for (Course course : loadCourses())
    {
      String folder = getCourseFolder(course);
      // A course without a folder adds no condition.
      if (folder != null)
      {
        // The slash keeps the course folder itself out and matches only entries below it.
        folders.add(new SearchCriterion(Attribute.FullPath,
                                        SearchPropertyFactory.formatWildcard(folder + "/", SearchPropertyFactory.WILDCARD_AFTER),
                                        Operator.LIKE));
      }
    }
    // A user with no matching course gets a condition no entry meets, so the search finds nothing
    // rather than everything.
    appendOperation(sb, "or", folders);
  }
}
