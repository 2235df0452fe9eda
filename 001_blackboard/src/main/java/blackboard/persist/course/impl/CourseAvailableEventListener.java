package blackboard.persist.course.impl;

import blackboard.data.course.Course;
import blackboard.platform.events.EventHandler;

/**
 * Handlers told when an existing course is saved as available (row status 0).
 */
public interface CourseAvailableEventListener extends EventHandler
{
  /**
   * Handlers are registered under this id.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.courseAvailableEventListener";

  /**
   * @param course the course as saved
   * @param oldCourse the course as it was loaded before the save
   */
  public void courseAvailable(Course course, Course oldCourse) throws Exception;
}
