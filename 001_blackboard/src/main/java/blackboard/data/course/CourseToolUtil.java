package blackboard.data.course;

import blackboard.data.navigation.NavigationApplicationUtil;
import blackboard.data.user.User;
import blackboard.persist.PersistenceException;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;

/**
 * Checks whether a course tool can be used by a user in a course.
 */
public final class CourseToolUtil
{
  private CourseToolUtil()
  {
  }

  /**
   * True when the tool is enabled in the course and open to the user (guests and observers need
   * the tool to allow them). A course tool needs a course; without one the tool is unavailable.
   * The course tool settings hold visibility and enablement as one flag, so considerVisibleFlag
   * adds no further check.
   */
  public static boolean isToolAvailableForCourseUser( String application, User user, Course course,
                                                      CourseMembership membership, boolean considerVisibleFlag )
  {
    // Checked first, so the navigation lookup never gets a null course.
    if ( course == null )
    {
      return false;
    }
    return NavigationApplicationUtil.isCourseAppAvailableToUser( course, user, membership, application );
  }

  /**
   * The same check for the user, course and membership of the current context.
   */
  public static boolean isToolAvailableForCurrentCourseUser( String application ) throws PersistenceException
  {
    // When the context holds no course, the check returns false. The true passed below has no
    // effect on the result.
    Context ctx = ContextManagerFactory.getInstance().getContext();
    return isToolAvailableForCourseUser( application, ctx.getUser(), ctx.getCourse(), ctx.getCourseMembership(),
                                         true );
  }
}
