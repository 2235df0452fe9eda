package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the grade center column links of the tools cloned after the grade center; it runs last when the GRADEBOOK area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class PostGradebookCloneOperator extends CloneOperator
{
  public PostGradebookCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Returns early unless GRADEBOOK is included; then the links of later tools are not cloned and
    // no segment is reported.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.GRADEBOOK)))
    {
      return;
    }
    long lStart = System.currentTimeMillis();
    // The reported milliseconds cover only the gradebook_main_link_cp run.
    executeCloneProcedure("gradebook_main_link_cp", _cfg.getMaximumTransactionCount());
    doCallbackSegment(CloneCallback.Stage.GRADEBOOK, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.gradebook"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * No files are involved, so directory paths map to themselves.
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
