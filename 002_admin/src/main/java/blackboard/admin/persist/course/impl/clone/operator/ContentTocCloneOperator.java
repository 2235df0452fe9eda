package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Links the cloned content to the cloned course menu entries; it needs both the CONTENT and the COURSE_TOC areas.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class ContentTocCloneOperator extends CloneOperator
{
  public ContentTocCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Both CONTENT and COURSE_TOC must be included. With either one missing there is nothing to
    // link, and no CONTENT_TOC segment is reported.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.CONTENT) && _cfg.isAreaIncluded(CloneConfig.Area.COURSE_TOC)))
    {
      return;
    }
    // The elapsed milliseconds passed to the callback cover only the course_toc_content_cp run.
    long lStart = System.currentTimeMillis();
    executeCloneProcedure("course_toc_content_cp", _cfg.getMaximumTransactionCount());
    doCallbackSegment(CloneCallback.Stage.CONTENT_TOC, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.contenttoc"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * No directories are translated here; the path passes through as given.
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
