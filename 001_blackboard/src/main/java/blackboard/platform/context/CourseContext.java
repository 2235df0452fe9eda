package blackboard.platform.context;

import blackboard.data.course.Course;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.api.PublicAPI;

/**
 * The course part of a context; null when the context has no course.
 */
@PublicAPI
public interface CourseContext
{
  /**
   * In ContextImpl this is also null when a course id is set but loading the course fails.
   */
  public Course getCourse();

  public Id getCourseId();

  /** @return the context user's membership in the context course, or null */
  public CourseMembership getCourseMembership();
}
