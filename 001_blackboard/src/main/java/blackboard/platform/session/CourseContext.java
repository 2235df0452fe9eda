package blackboard.platform.session;

import blackboard.data.course.Course;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;

/**
 * The course of a session's request context.
 *
 * @deprecated use blackboard.platform.context.Context
 */
@Deprecated
public interface CourseContext
{
  public Id getCourseId();

  /**
   * Callers of this deprecated view must handle both exceptions when the course cannot be loaded.
   */
  public Course getCourse() throws KeyNotFoundException, PersistenceException;
}
