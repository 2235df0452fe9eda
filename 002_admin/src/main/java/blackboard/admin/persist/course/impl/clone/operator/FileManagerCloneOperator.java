package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the file records of the course content folder when the CONTENT area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class FileManagerCloneOperator extends CloneOperator
{
  public FileManagerCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // This is gated on CONTENT, so file records are cloned only together with course content.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.CONTENT)))
    {
      return;
    }
    long lStart = System.currentTimeMillis();
    executeCloneProcedure("files_cp", _cfg.getMaximumTransactionCount());
    // The segment is reported under the FILE_COPY stage, not under CONTENT.
    doCallbackSegment(CloneCallback.Stage.FILE_COPY, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.file"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * File records are cloned in the database only here, so each directory maps to itself.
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
