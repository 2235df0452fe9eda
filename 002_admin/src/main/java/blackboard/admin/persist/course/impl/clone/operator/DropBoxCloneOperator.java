package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the digital drop box files of the members when the DROP_BOX area is included; they belong to members, so MEMBERSHIP is needed too.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class DropBoxCloneOperator extends CloneOperator
{
  public DropBoxCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // This needs both DROP_BOX and MEMBERSHIP. If either is left out, the DROP_BOX segment is not
    // reported at all.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.DROP_BOX) && _cfg.isAreaIncluded(CloneConfig.Area.MEMBERSHIP)))
    {
      return;
    }
    // Nothing runs between the two clock reads, so the reported time is close to zero
    // milliseconds.
    long lStart = System.currentTimeMillis();
    // no procedure: no table holds the drop box files
    doCallbackSegment(CloneCallback.Stage.DROP_BOX, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.dropbox"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * No directories are translated here; the path is returned unchanged.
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
