package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * <p>
 * Description: Link Clone Operator takes care of populating relationship between the different tool
 * area,;
 * 
 * link_cc_cp --> Link Course Content Items and Course TOC with possible contentId. link_ct_cp --->
 * Link settings and toc. link_a_cp ---> Link Course Announcements and Course TOC.
 * 
 * 
 */

public class LinkCloneOperator extends CloneOperator
{

  /**
   * Constructor to initialize Link Clone Operator.
   * 
   * @param parentOperator
   */
  public LinkCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    long lStart = System.currentTimeMillis();

    // Each link procedure runs only for the areas whose data it relates, each committing after the
    // configured transaction count.
    if (_cfg.isAreaIncluded(CloneConfig.Area.SETTING))
    {
      executeCloneProcedure("link_ct_cp", _cfg.getMaximumTransactionCount());
    }
    if (_cfg.isAreaIncluded(CloneConfig.Area.ANNOUNCEMENT))
    {
      executeCloneProcedure("link_a_cp", _cfg.getMaximumTransactionCount());
    }

    // Content-to-TOC links are needed whenever either side was cloned, so either area triggers
    // link_cc_cp.
    if (_cfg.isAreaIncluded(CloneConfig.Area.CONTENT) ||
        _cfg.isAreaIncluded(CloneConfig.Area.COURSE_TOC))
    {
      executeCloneProcedure("link_cc_cp", _cfg.getMaximumTransactionCount());
    }

    // The callback is reported even when no area was included, with the elapsed time of this step.
    doCallbackSegment(CloneCallback.Stage.LINK,
        ConfigurationManager.getGlobalLocaleExceptionMessage("clone.link"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * Since this procedure directly operates on database there will be no directory level
   * translation.
   */
  @Override
  public String getDirectoryTranslation(String dir)
  {
    /*
     * Since this procedure directly operates on database there will be no directory level
     * translation needed.
     */
    return dir;
  }

  /**
   * Since this procedure directly operates on database hence no additional directory translation
   * will be needed.
   */
  @Override
  public void doContentDirectoryTranslation() throws Exception
  {
    /*
     * Since this procedure directly operates on database there will be no directory level
     * translation hence no additional directory translation will be required.
     */
  }

  @Override
  public void doEmbeddedDatabaseIdTranslation() throws Exception
  {
    // No Translations required by this operator for this step.
  }

}
