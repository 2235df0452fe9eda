package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the course module pages with the course settings when the SETTING area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class CourseModulePageCloneOperator extends CloneOperator
{
  public CourseModulePageCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // This is gated on SETTING, not on an area of its own. Without settings, neither the procedure
    // nor the callback runs.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.SETTING)))
    {
      return;
    }
    long lStart = System.currentTimeMillis();
    executeCloneProcedure("course_module_page_cp", _cfg.getMaximumTransactionCount());
    // The segment is reported under its own COURSE_MODULE_PAGE stage, even though SETTING is the
    // area that gates it.
    doCallbackSegment(CloneCallback.Stage.COURSE_MODULE_PAGE, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.course.module.page"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * No files are involved, so the directory is returned as is.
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
