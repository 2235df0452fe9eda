package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the course glossary terms when the GLOSSARY area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class GlossaryCloneOperator extends CloneOperator
{
  public GlossaryCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Returns early unless GLOSSARY is included; then no GLOSSARY segment reaches the callback.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.GLOSSARY)))
    {
      return;
    }
    // Nothing runs between the clock reads, so the segment reports near-zero elapsed time.
    long lStart = System.currentTimeMillis();
    // no procedure: no table holds the glossary; its glossary.properties is copied with the course's folder
    doCallbackSegment(CloneCallback.Stage.GLOSSARY, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.glossary"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * No directory translation happens here; the path is returned as given.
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
