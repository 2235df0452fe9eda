package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Corrects the values of the target course that refer to the source course once all areas are cloned.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class CourseCorrectionCloneOperator extends CloneOperator
{
  public CourseCorrectionCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // There is no area check, so this runs on every clone whatever areas were chosen, and always
    // reports a COURSE_CORRECTION segment.
    long lStart = System.currentTimeMillis();
    executeCloneProcedure("course_correction_cp", _cfg.getMaximumTransactionCount());
    doCallbackSegment(CloneCallback.Stage.COURSE_CORRECTION, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.course.correction"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * Correction touches no files, so each directory maps to itself.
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
