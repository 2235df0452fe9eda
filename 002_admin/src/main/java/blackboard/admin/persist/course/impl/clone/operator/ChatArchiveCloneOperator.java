package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the archives of the course chat sessions when the CHAT_ARCHIVE area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class ChatArchiveCloneOperator extends CloneOperator
{
  public ChatArchiveCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // When CHAT_ARCHIVE is not part of the clone, this returns at once, so neither the procedure
    // nor the callback segment runs.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.CHAT_ARCHIVE)))
    {
      return;
    }
    // Elapsed time is measured around the procedure run and handed to the callback in
    // milliseconds.
    long lStart = System.currentTimeMillis();
    executeCloneProcedure("collab_archive_cp", _cfg.getMaximumTransactionCount());
    doCallbackSegment(CloneCallback.Stage.CHAT_ARCHIVE, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.chat.log"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * No files move for chat archives, so every directory maps to itself.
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
