package blackboard.platform.ui.strategy;

import blackboard.data.course.Course;

/**
 * Extension interface to {@link UiStrategy} which provides the additional
 * ability to declare on a course by course basis if the strategy should
 * be used.
 * 
 *
 */
public interface CourseUiStrategy extends UiStrategy
{
  /**
   * Indicates if the strategy applies to a given course.  When more than one
   * implementation applies, the first matching strategy will be utilized.
   *
   * @param course The course in question.
   *
   * @return True if the strategy can be used in the context of the course.
   */
  public boolean canHandle(Course course);
}
