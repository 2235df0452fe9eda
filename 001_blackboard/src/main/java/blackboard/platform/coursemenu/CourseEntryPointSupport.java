package blackboard.platform.coursemenu;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.context.Context;

import javax.servlet.http.HttpServletRequest;

/**
 * Determine if the navigation item should or should not be the first displayed item when a user enters the course.
 */
public interface CourseEntryPointSupport
{
  /**
   * Extension point  name
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseEntryPointSupport";

  /**
   * Implementations may throw; the calling service logs the error and treats the item as not an
   * entry point.
   */
  public boolean isCourseEntryPoint(HttpServletRequest request, NavigationItemControl nic, Context context)
      throws Exception;
}
