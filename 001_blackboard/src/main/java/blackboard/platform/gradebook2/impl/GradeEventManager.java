package blackboard.platform.gradebook2.impl;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.data.course.CourseMembership;
import blackboard.persist.Id;
import blackboard.platform.events.BaseEventManager;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.gradebook2.GradeDetail;
import blackboard.platform.gradebook2.GroupAttempt;

import java.util.Collection;

/**
 * The GradeEventManager class allows other plugins to register for grade events.
 * 
 * @see GradeDetail
 * @see AttemptDetail
 */
public class GradeEventManager extends BaseEventManager<GradeEventHandler>
{
  /**
   * One shared manager. All notify methods call every registered handler in turn, on the caller's
   * thread.
   */
  public static final IFactory<GradeEventManager> Factory = SingletonFactory.getFactory(new GradeEventManager());

  /**
   * Notifies the handlers that a GradeableItem was saved.
   * 
   * @param gradeItem - The GradeableItem that was saved.
   * @param isNewItem - A boolean flag indicating if the GradeableItem was just created.
   * @param oldGradeItem - The previously persisted GradeableItem, if any.
   */
  public void registerGradeableItemSaved(GradableItem gradeItem, boolean isNewItem, GradableItem oldGradeItem)
  {
    // A handler that throws stops the loop, so later handlers get no call for this event.
    for (GradeEventHandler handler : getHandlers())
    {
      handler.gradeableItemSaved(gradeItem, isNewItem, oldGradeItem);
    }
  }
  
  public void createOrUpdateNeedsReconciliationNotification(GradableItem gradableItem)
  {
    for (GradeEventHandler handler : getHandlers())
    {
      handler.createOrUpdateNeedsReconciliationNotification(gradableItem);      
    }
  }
  
  public void deleteNeedsReconciliationNotification(GradableItem gradableItem)
  {
    for (GradeEventHandler handler : getHandlers())
    {
      handler.deleteNeedsReconciliationNotification(gradableItem);      
    }
  }
  
  /**
   * Notifies the handlers that a column has been removed from the gradebook.
   * 
   * @param gradeItem - The GradeableItem of the removed column.
   */
  public void registerGradeColumnRemoved(GradableItem gradeItem)
  {
    for (GradeEventHandler handler : getHandlers())
    {
      handler.gradeColumnRemoved(gradeItem);
    }
  }

  /**
   * Notifies the handlers that an attempt changed.
   * 
   * @param gradableItem - The Gradeable Item being graded.
   * @param attempt - The AttemptDetail object of the new attempt
   * @param courseUser - The CourseMembership of the user whose attempt was modified
   * @param grade - The state of the GradeDetail for the user after the change is applied (optional)
   * @param autoGrade - Whether the grade was set automatically
   */
  public void registerGradeAttemptChanged(GradableItem gradableItem, AttemptDetail attempt,
      CourseMembership courseUser, GradeDetail grade, boolean autoGrade)
  {
    for (GradeEventHandler handler : getHandlers())
    {
      handler.gradeAttemptChanged(gradableItem, attempt, courseUser, grade, autoGrade);
    }
  }

  /**
   * Notifies the handlers that a grade changed.
   * 
   * @param gradableItem - The Gradeable Item being graded.
   * @param grade - The GradeDetail object
   * @param courseUser - The CourseMembership of the user whose grade was modified
   */
  public void registerGradeDetailChanged(GradableItem gradableItem, GradeDetail grade,
      CourseMembership courseUser)
  {
    for (GradeEventHandler handler : getHandlers())
    {
      handler.gradeDetailChanged(gradableItem, grade, courseUser);
    }
  }

  /**
   * Notifies the handlers that a group grade changed.
   * 
   * @param groupAttempt
   *          - The GroupAttempt object of the attempt changed
   */
  public void registerGroupGradeAttemptChanged(GroupAttempt groupAttempt)
  {
    for (GradeEventHandler handler : getHandlers())
    {
      handler.groupGradeAttemptChanged(groupAttempt);
    }
  }

  /**
   * Notifies the handlers that an AttemptDetail was cleared.
   * 
   * @param gradableItem - The Gradeable Item being graded.
   * @param attemptId - The Id of the AttemptDetail being deleted.
   * @param courseUser - The CourseMembership of the user whose attempt was modified
   * @param hasAttemptsRemaining - Whether the user still has attempts
   */
  public void registerAttemptCleared(GradableItem gradableItem, Id attemptId,
      CourseMembership courseUser, boolean hasAttemptsRemaining)
  {
    for (GradeEventHandler handler : getHandlers())
    {
      handler.attemptCleared(gradableItem, attemptId, courseUser, hasAttemptsRemaining);
    }
  }

  /**
   * Notifies the handlers that a group attempt was cleared.
   * 
   * @param gradeItem - The Gradeable Item being graded.
   * @param groupAttempt - The GroupAttempt being deleted.
   * @param individualAttempts - The attempts of the group members
   */
  public void registerGroupAttemptCleared(GradableItem gradeItem, GroupAttempt groupAttempt,
      Collection<AttemptDetail> individualAttempts)
  {
    for (GradeEventHandler handler : getHandlers())
    {
      handler.groupAttemptCleared(gradeItem, groupAttempt, individualAttempts);
    }
  }

  /**
   * Notifies the handlers that a score was cleared for all attempts.
   * 
   * @param gradableItem - The Gradeable Item being graded.
   * @param attemptDetailId - The Id of the AttemptDetail being deleted.
   * @param gradeDetailId - The Id of the GradeDetail
   * @param courseUser - The CourseMembership of the user whose attempt was modified
   */
  public void registerGradeAttemptCleared(GradableItem gradableItem, Id attemptDetailId,
      Id gradeDetailId, CourseMembership courseUser)
  {
    for (GradeEventHandler handler : getHandlers())
    {
      handler.gradeAttemptCleared(gradableItem, attemptDetailId, gradeDetailId, courseUser);
    }
  }

  @Override
  protected String getExtensionName()
  {
    // Ties the handler list to the GradeEventHandler extension point; changing it would drop every
    // registered handler.
    return GradeEventHandler.EXTENSION_POINT;
  }
}
