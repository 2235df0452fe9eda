package blackboard.platform.collab;

import blackboard.base.FormattedText;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.platform.gradebook2.AttemptDetail;
import blackboard.platform.gradebook2.GradableItem;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;

/**
 * A service that allows us to interact with the grading layer of all collab objects.
 *
 */
public interface CollabGradeManager
{

  /**
   * Whether the grading result of a collaboration object can be viewed by the specified user
   * 
   * @param collab The given collaboration object
   * @param userId The id of the user to check against
   * @param adminView Whether to look at this as an administrator
   * @return true or false
   */
  public boolean canViewGradingResult(CollabObject collab, Id userId, boolean adminView);

  /**
   * Grades the specified user for the specified item and logs corresponding audit records.
   * 
   * @param co the collaboration being graded
   * @param userToGrade the Id of the user being graded
   * @param actingUserId the Id of the grader
   * @param score the score the user earned
   * @param feedbackText the feedback for the graded user
   * @param notesFromGrader the notes from the grader about the user
   * @param overridingGradeDate the overriding grade date
   * @param crgRequest the request object containing the graded and saved rubrics
   * @return the attempt detail for the grade
   * @throws PersistenceException if the grade cannot be stored
   * @throws BbSecurityException if the user is not allowed to grade
   */
  @Transaction
  public AttemptDetail gradeAndLogGradeChange(CollabObject co, Id userToGrade, Id actingUserId, String score,
      FormattedText feedbackText, FormattedText notesFromGrader, Calendar overridingGradeDate,
      CoreGradedRubricRequest crgRequest) throws BbSecurityException, PersistenceException;

  /**
   * Revert a grade to an older value.
   *
   * @param co the CollabObject with grade to revert
   * @param attemptId the Id of the attempt to use as the new grade
   * @return the attempt detail for the reverted grade
   * @throws PersistenceException
   */
  @Transaction
  public AttemptDetail revertGrade(CollabObject co, Id attemptId) throws PersistenceException;

  /**
   * Clears the grade of a user.
   * 
   * @param co the CollabObject to clear grade
   * @param userId the Id of user to clear grade
   * @param actingUserId the Id of the user clearing the grade
   * @return the attempt detail for the cleared grade
   * @throws PersistenceException
   */
  @Transaction
  public AttemptDetail clearGrade(CollabObject co, Id userId, Id actingUserId) throws PersistenceException;

  /**
   * Returns an attempt on a collaboration object.
   * 
   * @param co the collaboration being graded
   * @param userId the Id of the user being graded
   * @param attemptId the Id of the attempt to load
   * @return the attempt detail for the graded user
   * @throws PersistenceException
   */
  public AttemptDetail getAttempt(CollabObject co, Id userId, Id attemptId) throws PersistenceException;

  /**
   * Gets the grading information for an item. The grading information of an item includes information about the
   * assessment, the actual result (AttemptDetail), and the overall grading information.
   *
   * @param collab the collaboration
   * @param requestingUserId the user to view this item on behalf of
   * @param gradeMode the grading mode
   * @param attemptDetailId retrieve a specific attempt detail id
   * @param isGroup whether we are taking a group or individual view of an item
   * @return the grading information for the requested item
   * @throws PersistenceException
   */
  public CollabGradeData getGradeData(CollabObject collab, Id requestingUserId, String gradeMode,
      Id attemptDetailId, boolean isGroup) throws PersistenceException;

  /**
   * Same as the overload above, but the caller supplies the gradable item.
   */
  public CollabGradeData getGradeData(CollabObject collab, GradableItem gradableItem, Id requestingUserId, 
      String gradeMode, Id attemptDetailId, boolean isGroup) throws PersistenceException;
      
  /**
   * This overload takes no grade mode or attempt id.
   */
  public CollabGradeData getGradeData(CollabObject collab, GradableItem gradableItem, Id requestingUserId, boolean isGroup) throws PersistenceException;
}
