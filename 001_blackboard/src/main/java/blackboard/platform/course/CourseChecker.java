package blackboard.platform.course;

import blackboard.data.course.Course;

/**
 * Tells what kind of course a course is, by its service level.
 */
public class CourseChecker
{
  private final Course _course;

  /**
   * A new checker is made on every getInstance call. A null course is accepted.
   */
  private CourseChecker( Course course )
  {
    _course = course;
  }

  public static CourseChecker getInstance( Course course )
  {
    return new CourseChecker( course );
  }

  /**
   * @return true for an organization (community service level)
   */
  public boolean isOrganization()
  {
    // Comparing from the constant side makes a null service level give false. A null course gives
    // false for both checks.
    return null != _course && Course.ServiceLevel.COMMUNITY.equals( _course.getServiceLevelType() );
  }

  /**
   * @return true for a regular (full service level) course
   */
  public boolean isNormalCourse()
  {
    return null != _course && Course.ServiceLevel.FULL.equals( _course.getServiceLevelType() );
  }
}
