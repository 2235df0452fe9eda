package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.Transaction;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.gradebook2.reconcile.ReconcileGradesView;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Intended for consumer interface.
 */
public interface AttemptManager
{
  /**
   * Adds a bonus attempt for the gradable item.
   *
   * @param gradableItemId the gradable item to add the bonus attempt
   * @return true if successfully added a bonus attempt
   */
  boolean addBonusAttempt(Id gradableItemId);

  /**
   *
   * @param attemptId
   * @param score
   * @param feedback
   * @param overrideScoreChanges
   */
  @Transaction
  void adjustAttemptGrade(Id attemptId, final float score, final String feedback,
                          boolean overrideScoreChanges);

  /**
  * Creates and persists a new attempt.
  *
  * @param courseUserId
  * @param gradableItemId
  * @return
  */
  @Transaction
  AttemptDetail createAttempt(Id courseUserId, Id gradableItemId);

  /**
  * Returns an attempt that has not been persisted to the database.
  *
  * @param courseUserId
  * @param gradableItemId
  * @return
  */
  @Transaction
  AttemptDetail prepareNewAttempt(Id courseUserId, Id gradableItemId);

  /**
   * Returns limited attempt info for the specified gradable item id and
   * titles status.
   *
   * @param gradableItemId
   * @param titlesAttemptStatus
   * @return a list of attempt info
   */
  List<AttemptInfo> getAttemptInfos(Id gradableItemId,
                                    AttemptStatus titlesAttemptStatus);

  /**
   * Get attempts for the specified gradable item id and user id. Result list
   * will be empty if no attempts are found.
   *
   * @param gradableItemId
   * @param userId
   * @return list of attempts with the specified item and user ids
   */
  List<AttemptDetail> getAttempts(Id gradableItemId, Id userId);

  /**
   * Returns the number of attempts with a given group attempt Id. Useful when removing a user or linked group
   * from a user group so that you can prompt the user for whether or not you remove the attempts too
   *
   * @param groupAttemptId
   * @return
   */
  Integer getAttemptCountWithGroupAttemptId(Id groupAttemptId);

  /**
   * Get an attempt by id.
   *
   * @param attemptId
   * @return AttemptDetail object
   */
  AttemptDetail getAttempt(Id attemptId);

  /**
   * Returns the attempt ids for the specified item, option and date
   * parameters.
   *
   * @param gradableItemId
   * @param option
   *            One of the options specified in AttemptSelectionOption
   * @param fromDate
   *            When using option AttemptSelectionOption#BYDATE this parameter is
   *            required. The rest of the time it is ignored.
   * @param toDate
   *            When using option AttemptSelectionOption#BYDATE this parameter is
   *            required. The rest of the time it is ignored.
   * @return attempt ids
   * @throws BbSecurityException
   */
  List<Id> getAttemptIds(final Id gradableItemId,
                         final AttemptSelectionOption option,
                         final Calendar fromDate,
                         final Calendar toDate)
      throws BbSecurityException;

  /**
   * Get the attempt based on selection option provided
   *
   * @param itemId
   * @param option
   * @param userId
   * @return
   * @throws BbSecurityException
   */
  List<Id> getStudentAttemptIds(Id itemId,
                         AttemptSelectionOption option,
                         Id userId)
      throws BbSecurityException;

  /**
   * Get a list of attempts that meet the criteria
   *
   * @param status
   * @param itemId
   * @param userId
   * @param groupId
   * @return
   */
  List<AttemptDTO> getAttemptsByStatusItemIdAndUserId(AttemptStatus status, Id itemId,
                                                      Id userId, Id groupId);

  Id getGradeAttemptId(GradableItem gradableItem, GradeDetail gradeDetail);

  /**
   * Runs in one transaction and may throw when the caller lacks permission.
   */
  @Transaction
  void removeAttempt(Id attemptId)
      throws BbSecurityException;

  /**
   * Removes all of the non-student based attempts for a given gradable item. This is useful mostly
   * for the delegated/anon grading case since it removes all the staged attempts from the system
   *
   * WARNING! This method should be used with care since it deletes more than one attempt. It will only
   * remove attempts when it is for a non student. In the delegated or anon grading case it will
   * soft delete the regular attempts. This method is NOT protected by security!
   *
   * @param gradableItemId
   * @throws IllegalArgumentException
   */
  void removeNonStudentAttempts(Id gradableItemId)
      throws IllegalArgumentException;

  /**
   * newGradeId is a String, unlike the Id used by the other methods here.
   */
  void setAttemptToNeedsGrading(Id attemptId, String newGradeId, final boolean newValue);

  void setAttemptGrade(Id attemptId, final double score, String feedback,
                       boolean isOverride);

  void setAttemptIgnored(Id attemptId, Id gradeId, boolean ignoreInStats);

  /**
   * Update an attempt's grade.
   *
   * @param attempt
   * @param gradableItemId
   * @param gradeId
   * @param rubricRequest
   * @return
   * @throws BbSecurityException
   */
  @Transaction
  long updateAttemptGrade(AttemptDetail attempt, Id gradableItemId, Id gradeId,
                          CoreGradedRubricRequest rubricRequest)
      throws BbSecurityException;

  @Transaction
  long updateAttemptGrade(Id attemptId, Id gradableItemId, Id gradeId, double newScore,
                          String feedbackToUser)
      throws BbSecurityException;

  /**
   * Full form of the grade update; notify, previous rubric scores and new group attempt flags
   * change its side effects.
   */
  @Transaction
  long updateAttemptGrade(AttemptDetail attempt, Id gradableItemId, Id gradeId,
                          CoreGradedRubricRequest rubricRequest, boolean notify,
                          boolean isPreviousRubricScores, boolean isNewGroupAttempt)
      throws BbSecurityException;

  /**
   * Creates attempts for all instructors (staged attempts for each of them) on which they must later
   * review (grade) the student's work. If the gradable item is non-delegated, the instructor selected
   * becomes the "actual" grader.
   *
   * @param gradableItem
   */
  @Transaction
  void createDelegatedAttempts(GradableItem gradableItem);

  /**
   * Persists an attempt.
   *
   * @param attempt
   */
  void persistAttemptInProgress(AttemptDetail attempt);

  /**
   * Takes a list of delegated graders and will remove any additional grader users that aren't in that list
   * @param gradableItem
   * @param graders
   */
  @Transaction
  void deleteExtraneousDelegatedAttemptsAndUsers(GradableItem gradableItem, Set<DelegatedGrader> graders);

  /**
   * Loads/populates the reconciliation view. Only for instructor and TAs.
   * @param gradableItemId The gradable item to work on. The user should be a teacher/TA of the corresponding course.
   * @return
   */
  ReconcileGradesView loadReconcileGradesView(Id gradableItemId)
      throws KeyNotFoundException, PersistenceRuntimeException, BbSecurityException,
      ConnectionNotAvailableException, PersistenceException, SQLException;

  /**
   * Reconciles a grade in the middle of the reconcile process. Updates the grade information and then triggers the creation of the
   * "actual" attempt.
   *
   * @param stagedAttemptId
   * @param gradableItem
   * @param feedbackToUser
   * @param mode
   * @param rubricRequest
   * @param notes
   * @param showScoreAndFeedback
   * @throws BbSecurityException
   */
  void reconcileGrade(Id stagedAttemptId, GradableItem gradableItem, String feedbackToUser, ReconciliationMode mode,
                      CoreGradedRubricRequest rubricRequest, FormattedText notes,
                      Boolean showScoreAndFeedback) throws BbSecurityException;


  /**
   * Updates the show staged feedback setting for a staged attempt
   * @param stagedAttemptId
   * @param showStagedFeedbackModeIsActive
   */
  void updateShowStagedFeedbackToStudent(Id stagedAttemptId, Boolean showStagedFeedbackModeIsActive)
      throws BbSecurityException;

  /**
   * Update an attempt's grade. Does not update the rubric associated.
   *
   * @param attemptId
   * @param gradableItemId
   * @param gradeId
   * @param newScore
   * @param feedbackToUser
   * @return
   * @throws BbSecurityException
   */
  @Deprecated
  long updateAttemptGrade(Id attemptId, Id gradableItemId, Id gradeId, double newScore,
                          String feedbackToUser, FormattedText formattedFeedback, boolean notify)
      throws BbSecurityException;

  /**
   * Update an attempt's grade or score.
   *
   * @param attemptId
   * @param gradableItemId
   * @param courseUserId
   * @param score
   * @param grade
   * @param feedbackToUser
   * @param notes
   * @return
   * @throws BbSecurityException
   */
  @Deprecated
  long updateAttemptGrade(Id attemptId, Id gradableItemId, Id courseUserId, double score,
                          String grade, FormattedText feedbackToUser, FormattedText notes)
      throws BbSecurityException;

  @Deprecated
  long updateAttemptGrade(AttemptDetail attempt, Id gradableItemId, Id courseUserId)
      throws BbSecurityException;

  @Deprecated
  long updateAttemptGrade(AttemptDetail attempt,
                          Id gradableItemId,
                          Id courseUserId,
                          HttpServletRequest request,
                          boolean notify,
                          boolean isPreviousRubricScores,
                          boolean isNewGroupAttempt)
      throws BbSecurityException;

  /**
   * Converts text to numeric score for the given gradable item.
   * @param gradableItem
   * @param gradeTxt
   * @return
   */
  double translateTextToScore(GradableItem gradableItem, String gradeTxt);

  Id getCourseUserIdFromAttemptId(Id attemptId);

  /**
   * Deletes a staged attempt and performs related cleanup operations.
   * @param stagedAttemptId
   * @return true if staged attempt existed and was deleted, false otherwise
   */
  @Transaction
  boolean deleteStagedAttempt(Id stagedAttemptId);

  /**
   * Loads AttemptStagedGrading for anonymous grading case by attempt ID.
   * @param atmptId
   * @return
   */
  AttemptStagedGrading loadAnonymousRowByAttemptId(Id atmptId);

  AttemptDetail toAttemptDetail(Id courseUserId, Id gradableItemId, Id attemptId,
                                double newScore, String feedbackToUser,
                                FormattedText formattedFeedback, FormattedText formattedNotes)
      throws BbSecurityException;

  /**
   * Ways to pick attempts in getAttemptIds and getStudentAttemptIds; only BYDATE uses the date
   * range.
   */
  static enum AttemptSelectionOption
  {
    LASTATTEMPT,
    FIRSTATTEMPT,
    HIGHESTATTEMPT,
    LOWESTATTEMPT,
    BYDATE,
    ALLATTEMPTS
  }
}
