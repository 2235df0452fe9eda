package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Brings the tools enabled for the cloned groups in line with the tools of the target course when the GROUP area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class SyncGroupAppsCloneOperator extends CloneOperator
{
  public SyncGroupAppsCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // This is gated on GROUP, like GroupCloneOperator, so group tools are synced only when groups
    // are cloned.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.GROUP)))
    {
      return;
    }
    long lStart = System.currentTimeMillis();
    executeCloneProcedure("group_tools_cp", _cfg.getMaximumTransactionCount());
    // This reports a second GROUP segment with the same clone.group message as GroupCloneOperator,
    // so a callback can see GROUP twice.
    doCallbackSegment(CloneCallback.Stage.GROUP, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.group"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * No files are involved, so the directory is returned as given.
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
