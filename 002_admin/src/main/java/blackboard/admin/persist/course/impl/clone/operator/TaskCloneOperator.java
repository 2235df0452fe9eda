package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the course tasks when the TASK area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class TaskCloneOperator extends CloneOperator
{
  public TaskCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Returns early unless TASK is included; then no TASK segment reaches the callback.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.TASK)))
    {
      return;
    }
    // Nothing runs between the clock reads, so the segment reports near-zero elapsed time.
    long lStart = System.currentTimeMillis();
    // no procedure: no table holds a course's tasks (task_progress holds only a user's progress on one)
    doCallbackSegment(CloneCallback.Stage.TASK, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.task"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * No directory translation happens here; each path maps to itself.
   */
  @Override
  public String getDirectoryTranslation(String dir)
  {
    return dir;
  }

  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
  }

  @Override
  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
  }
}
