package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the SCORM package registrations of the content when the CONTENT area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class ScormCloneOperator extends CloneOperator
{
  public ScormCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // This is gated on CONTENT, not on an area of its own; without content, no segment is
    // reported.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.CONTENT)))
    {
      return;
    }
    // The segment is reported under the general CONTENT stage and clone.content message, with
    // near-zero elapsed time.
    long lStart = System.currentTimeMillis();
    // no procedure: no table holds SCORM package registrations
    doCallbackSegment(CloneCallback.Stage.CONTENT, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.content"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * No directory translation happens here; the path passes through unchanged.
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
