package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.content.Content;
import blackboard.data.course.CourseMembership;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.impl.GroupAttemptDAO;
import blackboard.platform.rubric.CoreGradedRubricRequest;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

/**
 * Manages group attempts and the grading of them.
 */
public interface GroupAttemptManager
{
  /**
   * Overloads: this form takes no group assignment id or user id.
   */
  GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId);

  GroupAttempt createGroupAttempt(Id groupId, Id gradableItemId, Id groupAssignmentId, Id userId);

  void saveGroupAttempt(GroupAttempt groupAttempt, boolean contextUserIsGrader);

  List<GroupAttempt> getGroupAttemptsByContent(Id contentId);

  /**
   * The member is named by course membership id, not user id.
   */
  AttemptDetail getIndividualAttemptByGroupAttempt(GroupAttempt groupAttempt, Id gradeItemId, Id courseMembershipId);

  GroupAttempt getGroupAttempt(Id groupAttemptId);

  /**
   * Takes the id of a member's individual attempt, not of the group attempt.
   */
  AttemptDetail revertAttemptToGroupGrade(Id individualAttemptId);

  GroupAttempt clearGroupAttempt(Id groupAttemptId);

  /**
   * Declared to throw BbSecurityException, as are reconcileGrade and
   * updateShowStagedFeedbackToStudent, so callers must handle it.
   */
  GroupAttempt gradeGroupAttempt(Id groupAttemptId, String grade, FormattedText instructorNotes, FormattedText feedbackToGroup, boolean isSubmit, CoreGradedRubricRequest coreGradedRubric, ReconciliationMode reconciliationMode, GradableItem gradableItem, Boolean showStagedFeedbackToStudent) throws BbSecurityException;

  boolean isUserMemberOfGroupAttempt(Id groupAttemptId, Id userId);

  /**
   * Overload that checks membership from a view helper and a user instead of two ids.
   */
  boolean isUserMemberOfGroupAttempt(GroupAttemptDAO.GroupAttemptViewHelper groupAttemptViewHelper, User user);

  void handleAttemptNotification(GroupAttempt groupAttempt, CourseMembership courseMembership, Content content);

  void handleGroupAttemptGradedNotification(GroupAttempt groupAttempt);

  void handleClearGroupAttemptNotification(GradableItem gradeItem, GroupAttempt groupAttempt, Collection<AttemptDetail> individualAttempts);

  /**
   * Takes the group and item ids as well as the group attempt id.
   */
  GroupAttempt gradeGroupAttemptAndLogGradeChange(Id groupAttemptId, Id groupId, Id gradableItemId, String gradeTextInput, FormattedText instructorNotes, FormattedText feedbackToGroup, Calendar lastViewedTime, CoreGradedRubricRequest gradedRubric);

  GroupAttempt reconcileGrade(Id groupAttemptId, Id groupId, Id gradableItemId, GradableItem gradableItem, String gradeTextInput, ReconciliationMode reconciliationMode, CoreGradedRubricRequest coreGradedRubric, FormattedText reconciledFeedback, Boolean showStagedFeedbackToStudent) throws BbSecurityException;

  void syncGroupName(Id groupId, String title);

  void createDelegatedAttempts(GradableItem item);

  void updateShowStagedFeedbackToStudent(Id groupAttemptId, Boolean showStagedFeedbackToStudent) throws BbSecurityException;

  /**
   * Returns the staged grading row for the group attempt, not the attempt itself.
   */
  GroupAttemptStagedGrading loadAnonymousRowByAttemptId(Id groupAttemptId);
}
