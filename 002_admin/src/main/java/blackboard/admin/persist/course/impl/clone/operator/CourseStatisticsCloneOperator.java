package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the course activity statistics when the COURSE_STATISTICS area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class CourseStatisticsCloneOperator extends CloneOperator
{
  public CourseStatisticsCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Returns early unless COURSE_STATISTICS is included; then no statistics are copied and no
    // segment is reported.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.COURSE_STATISTICS)))
    {
      return;
    }
    long lStart = System.currentTimeMillis();
    // The statistics rows are cloned by activity_accumulator_cp, whose name differs from the
    // area's.
    executeCloneProcedure("activity_accumulator_cp", _cfg.getMaximumTransactionCount());
    doCallbackSegment(CloneCallback.Stage.COURSE_STATISTICS, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.course.statistics"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * Statistics carry no files, so directory paths map to themselves.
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
