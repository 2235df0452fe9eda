package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the course chat (collaboration) sessions when the CHAT_SESSION area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class ChatSessionCloneOperator extends CloneOperator
{
  public ChatSessionCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Returns early unless CHAT_SESSION is included; a skipped area reports no CHAT_SESSION
    // segment to the callback.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.CHAT_SESSION)))
    {
      return;
    }
    // The reported time covers only the collab_session_cp run, in milliseconds.
    long lStart = System.currentTimeMillis();
    executeCloneProcedure("collab_session_cp", _cfg.getMaximumTransactionCount());
    doCallbackSegment(CloneCallback.Stage.CHAT_SESSION, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.chat.session"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * Chat sessions carry no files, so directory paths are returned unchanged.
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
