package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Clones the adaptive release (availability) rules and their criteria when the AVAILABILITY_RULE area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class AvailabilityRuleCloneOperator extends CloneOperator
{
  public AvailabilityRuleCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Without the area neither procedure runs and no stage callback is sent.
    if (!(_cfg.isAreaIncluded(CloneConfig.Area.AVAILABILITY_RULE)))
    {
      return;
    }
    // The reported time covers both procedure calls together.
    long lStart = System.currentTimeMillis();
    // Rules are copied before their criteria, and each call is capped at the configured maximum
    // transaction count.
    executeCloneProcedure("avail_rule_cp", _cfg.getMaximumTransactionCount());
    executeCloneProcedure("avail_criteria_cp", _cfg.getMaximumTransactionCount());
    doCallbackSegment(CloneCallback.Stage.AVAILABILITY_RULE, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.availabilityrule"),
        System.currentTimeMillis() - lStart);
  }

  @Override
  public String getDirectoryTranslation(String dir)
  {
    // The directory is returned unchanged; this operator moves no files.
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
