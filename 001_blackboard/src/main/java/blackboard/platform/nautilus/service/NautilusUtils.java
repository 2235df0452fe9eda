package blackboard.platform.nautilus.service;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for notification modules: target urls and the course roles events apply to.
 */
public final class NautilusUtils
{
  private static final String COURSE_HOME_URL = "/webapps/blackboard/execute/courseMain?course_id=";
  private static final String GRADE_CENTER_URL = "/webapps/gradebook/do/instructor/enterGradeCenter?course_id=";

  private NautilusUtils()
  {
  }

  /**
   * @return the url of the course's entry page
   */
  public static String getCourseHomeUrl( Id courseId )
  {
    return COURSE_HOME_URL + courseId.toExternalString();
  }

  /**
   * @param needsGradingView true to open the needs grading view rather than the full grade center
   * @return the url of the course's grade center
   */
  public static String getGradeCenterUrl( Id courseId, boolean needsGradingView )
  {
    // The cvid parameter picks the grade center view: "needsGrading" when needsGradingView is
    // true, "fullGC" otherwise.
    return GRADE_CENTER_URL + courseId.toExternalString() + "&cvid=" + ( needsGradingView ? "needsGrading" : "fullGC" );
  }

  /**
   * @return the roles that teach a course: instructors and teaching assistants
   */
  public static Set<CourseMembership.Role> getInstructorRoles()
  {
    // A new unmodifiable set is built on each call. Callers cannot add to it; to extend it, copy
    // it first, as getInstructorAndStudentRoles does.
    return Collections.unmodifiableSet( new HashSet<CourseMembership.Role>(
        Arrays.asList( CourseMembership.Role.INSTRUCTOR, CourseMembership.Role.TEACHING_ASSISTANT ) ) );
  }

  /**
   * @return the teaching roles and the student role
   */
  public static Set<CourseMembership.Role> getInstructorAndStudentRoles()
  {
    // This copy is needed because getInstructorRoles returns an unmodifiable set, and add would
    // throw on it.
    Set<CourseMembership.Role> roles = new HashSet<CourseMembership.Role>( getInstructorRoles() );
    roles.add( CourseMembership.Role.STUDENT );
    return Collections.unmodifiableSet( roles );
  }
}
