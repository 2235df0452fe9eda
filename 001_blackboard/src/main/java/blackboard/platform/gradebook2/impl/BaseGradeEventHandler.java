/*
 * Implements GradeEventHandler with every callback as an empty method. A subclass therefore
 * overrides only the events it reacts to and inherits silent no-ops for the rest. The callbacks
 * cover gradable items being saved or removed, attempts and grades changing or being cleared,
 * group attempts, and needs-reconciliation notifications. No state is kept and nothing is
 * returned, so the order in which callers fire these events has no effect at this level.
 */
package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Collection;

public abstract class BaseGradeEventHandler implements GradeEventHandler
{
  public void gradeableItemSaved(GradableItem gradeItem, boolean isNewItem, GradableItem oldGradeItem)
  {
    // no-op
  }
  public void gradeColumnRemoved(GradableItem gradeItem)
  {
    // no-op
  }
  public void gradeAttemptChanged(GradableItem gradableItem, AttemptDetail attempt, CourseMembership courseUser, GradeDetail grade, boolean autoGrade)
  {
    // no-op
  }
  public void gradeAttemptCleared(GradableItem gradableItem, Id attemptDetailId, Id gradeDetailId, CourseMembership courseUser)
  {
    // no-op
  }
  public void gradeDetailChanged(GradableItem gradableItem, GradeDetail grade, CourseMembership courseUser)
  {
    // no-op
  }
  public void groupGradeAttemptChanged(GroupAttempt groupAttempt)
  {
    // no-op
  }
  public void attemptCleared(GradableItem gradableItem, Id attemptId, CourseMembership courseUser, boolean hasAttemptsRemaining)
  {
    // no-op
  }
  public void groupAttemptCleared(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts)
  {
    // no-op
  }
  /**
   * Like every other method here, it ignores its argument. Notification handling exists only in a
   * subclass that overrides it.
   */
  public void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem)
  {
    // no-op
  }
  public void deleteNeedsReconciliationNotification(GradableItem gradableItem)
  {
    // no-op
  }
}
