package blackboard.platform.gradebook2;

/**
 * An attempt that may be graded in stages (by delegated graders or anonymously) before its grade is
 * reconciled.
 */
public interface StageableAttempt
{
  /**
   * @return the reconciliation mode used for the attempt, null while it is not reconciled
   */
  ReconciliationMode getReconciliationMode();

  /**
   * Spelled FeedBack here but Feedback in the setter; implementers must use both spellings.
   */
  ShowStagedFeedbackMode getShowStagedFeedBackMode();

  void setShowStagedFeedbackMode( ShowStagedFeedbackMode showStagedFeedbackMode );

  /**
   * @return true when the grade of the attempt was overridden
   */
  boolean isOverride();

  void setOverride( boolean override );
}
