package blackboard.admin.persist.course.impl.clone.operator;

import blackboard.admin.persist.course.CloneCallback;
import blackboard.admin.persist.course.CloneConfig;
import blackboard.admin.persist.course.impl.clone.AdminCourseCloneOperator;
import blackboard.admin.persist.course.impl.clone.CloneOperator;
import blackboard.admin.snapshot.config.ConfigurationManager;

/**
 * Reconciles the grade center of the target course when reconciliation was asked for and the GRADEBOOK area is included.
 * The procedures work on the database only, so there is no directory or embedded id translation.
 */
public class ReconciliationCloneOperator extends CloneOperator
{
  public ReconciliationCloneOperator(AdminCourseCloneOperator parentOperator)
  {
    super(parentOperator);
  }

  @Override
  public void doDatabaseTranslation() throws Exception
  {
    // Boolean.TRUE.equals treats a null reconcile flag as false, so an unset flag skips
    // reconciliation. GRADEBOOK must also be included.
    if (!(Boolean.TRUE.equals(_cfg.getReconcileFlag()) && _cfg.isAreaIncluded(CloneConfig.Area.GRADEBOOK)))
    {
      return;
    }
    // Elapsed time covers only the gradebook_reconcile_cp run and is passed on in milliseconds.
    long lStart = System.currentTimeMillis();
    executeCloneProcedure("gradebook_reconcile_cp", _cfg.getMaximumTransactionCount());
    doCallbackSegment(CloneCallback.Stage.RECONCILIATION, ConfigurationManager.getGlobalLocaleExceptionMessage("clone.reconciliation"),
        System.currentTimeMillis() - lStart);
  }

  /**
   * Reconciliation touches no files, so each directory maps to itself.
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
