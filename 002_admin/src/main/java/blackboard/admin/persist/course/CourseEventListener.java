package blackboard.admin.persist.course;

import blackboard.persist.Id;

/**
 * Extension (blackboard.cmsadmin.postCreateCourseEventListener) told about each course created,
 * after its creation has completed.
 */
public interface CourseEventListener
{
  /**
   * Receives the id of the new course. Any Exception may escape to the caller.
   */
  public void courseCreated(Id courseId) throws Exception;
}
