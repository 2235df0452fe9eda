package blackboard.platform.gradebook2.impl;

import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.events.EventHandler;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Collection;

/**
 * The EventHandler interface for Grading Platform Events.
 */
public interface GradeEventHandler extends EventHandler
{
  /**
   * Plugins register handlers under this extension point. GradeEventManager looks them up by this
   * name.
   */
  public static final String EXTENSION_POINT = "blackboard.platform.gradeEventHandler";
  
  /**
   * This event handler is called whenever a GradableItem is saved.
   * 
   * @param gradeableItem - The GradeableItem that was saved.
   * @param isNewItem - A boolean flag indicating if the GradeableItem was just created.
   * @param oldGradeableItem - The previously persisted GradeableItem, if any.
   */
  public void gradeableItemSaved(GradableItem gradeableItem, boolean isNewItem, GradableItem oldGradeableItem);
  
  /**
   * This event handler is called whenever:
   * <ul>
   * <li>A gradebook column is deleted</li>
   * </ul>
   * 
   * @param gradableItem The GradableItem of the removed column
   */
  public void gradeColumnRemoved(GradableItem gradableItem);

  /**
   * This event handler is called whenever:
   * <ul>
   * <li>An attempt that has a grade is deleted</li>
   * </ul>
   * 
   * @param gradableItem
   *          - The GradeableItem that is being graded.
   * @param attemptId
   *          - The Id of the AttemptDetail being deleted.
   * @param gradeId
   *          - The Id of the GradeDetail for the user
   * @param courseMembership
   *          - The CourseMembership of the user whose attempt was modified
   */
  public void gradeAttemptCleared(GradableItem gradableItem, Id attemptId, Id gradeId, CourseMembership courseMembership);

  /**
   * This event handler is called whenever:
   * <ul>
   * <li>An attempt is saved with a new grade</li>
   * <li>An attempt is saved without a grade</li>
   * </ul>
   * This method will provide the new grade attempt, so it is safe to assume the new grade state - gradeDetail.
   * 
   * @param gradableItem - The GradeableItem being graded.
   * @param attempt - The attempt that has changed.
   * @param courseMembership - The CourseMembership of the user whose attempt was modified.
   * @param gradeDetail - The Grade information (could be null) for the user
   * @param autoGrade - Whether the grade was set automatically
   */
  public void gradeAttemptChanged(GradableItem gradableItem, AttemptDetail attempt,
      CourseMembership courseMembership, GradeDetail gradeDetail, boolean autoGrade);

  /**
   * This event handler is called whenever a grade is created, changed or deleted.
   * 
   * @param gradeableItem
   *          - The GradeableItem being graded.
   * @param gradeDetail
   *          The Grade information (could be null) for the user
   * @param courseMembership
   *          - The CourseMembership of the user whose attempt was modified.
   */
  public void gradeDetailChanged(GradableItem gradeableItem, GradeDetail gradeDetail, CourseMembership courseMembership);

  /**
   * This event handler is called whenever group grades are created, changed or deleted
   * 
   * @param groupAttempt
   *          The group grade attempt that was saved or deleted
   */
  public void groupGradeAttemptChanged(GroupAttempt groupAttempt);

  /**
   * This event handler is called whenever:
   * <ul>
   * <li>An attempt that has a grade is deleted</li>
   * </ul>
   * 
   * @param gradableItem
   *          - The GradableItem of the attempt
   * @param attemptId
   *          - The deleted AttemptDetail ID.
   * @param courseMembership
   *          - The user whose attempt was modified
   * @param hasAttemptsRemaining
   *          - Whether the user still has attempts
   */
  public void attemptCleared(GradableItem gradableItem, Id attemptId, CourseMembership courseMembership,
      boolean hasAttemptsRemaining);

  /**
   * This event handler is called whenever a Group attempt/score deleted:
   * 
   * @param individualAttempts
   *          Attempts for provided group. may be null
   */
  public void groupAttemptCleared(GradableItem gradeableItem, GroupAttempt groupAttempt,
      Collection<AttemptDetail> individualAttempts);

  /**
   * This event handler is called when a needs-reconciliation notification is to be created or updated.
   * 
   * @param cachedGradeableItem
   *          - The GradeableItem concerned.
   */
  public void createOrUpdateNeedsReconciliationNotification(GradableItem cachedGradeableItem);

  /**
   * This event handler is called when a needs-reconciliation notification is to be deleted.
   * 
   * @param cachedGradeableItem
   *          - The GradeableItem concerned.
   */
  public void deleteNeedsReconciliationNotification(GradableItem cachedGradeableItem);

}
