package blackboard.platform.dataintegration.mapping;

/**
 *
 * <p>
 * This interface provides API to run clone job on a single course.
 * </p>
 *
 */
public interface CourseCloneExecutor
{
  /**
   * Queues up a specific course clone for this the run clone job. This service fully manages the details
   * of the clone request.
   *
   * @param sourceId
   *          The source course ID String
   * @param targetId
   *          The target course ID String
   * @param config
   *          The configuration for this clone job.
   */
  void queuedClone(String sourceId, String targetId, CourseCloneConfig config);
}
