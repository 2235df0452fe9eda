package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.security.authentication.BbSecurityException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Manages grades: reading, overriding, exempting and refreshing the grades of gradable items.
 */
public interface GradeManager
{
  /**
   * Unlike getGradeDetail, this declares KeyNotFoundException.
   */
  GradeWithAttemptScore getGrade(Id gradeableItemId, Id courseUserId) throws KeyNotFoundException, BbSecurityException;

  GradeDetail getGradeDetailWithAttemptsAndHistory(Id itemId, Id courseUserId) throws BbSecurityException;

  GradeDetail getGradeDetail(Id itemId, Id courseUserId) throws BbSecurityException;

  List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback);

  /**
   * Same as above, with a version argument, like getStudentChanges.
   */
  List<GradeWithAttemptScore> getGradesForItem(Id itemId, boolean includeNotesAndFeedback, long version);

  List<CourseUserInformation> getStudentList(Id courseId);

  List<CourseUserInformation> getStudentListByLimitedGrader(Id graderCourseMembershipId);

  GradeDetail getGradeDetailForAttempt(Id attemptId) throws BbSecurityException;

  GradeDetail getSuperLightGradeDetailByAttempt(Id attemptId) throws BbSecurityException;

  void updateExemption(Id courseUserId, Id gradableItemId, boolean exempt) throws BbSecurityException;

  /**
   * The score is a primitive double, so it cannot be null here.
   */
  void updateGrade(double score, String textInput, Id courseUserId, Id itemId) throws BbSecurityException;

  /**
   * clearAll works on every attempt of the grade; clearSelected works only on the given attempt
   * ids. Both take an isDelete flag.
   */
  void clearAll(boolean isDelete, Id courseUserId, Id itemId) throws BbSecurityException;

  void clearSelected(Collection<Id> attemptIds, boolean isDelete, Id courseUserId, Id itemId) throws BbSecurityException;

  Collection<GradeDTO> getStudentChanges(Id courseId, Id studentId, long version);

  long updateOverride(GradeDetail gd, boolean exemptChanged, boolean notesChanged, boolean commentsChanged) throws BbSecurityException;

  void updateOverrideComments(GradeDetail gd, boolean notesChanged, boolean commentsChanged) throws BbSecurityException;

  /**
   * The overloads differ only in how comments are passed: none, one text with an is-for-student
   * flag, or separate texts.
   */
  Id updateOverride(Id courseUserId, Id itemId, double score, String textInput) throws BbSecurityException;

  Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments, boolean isCommentsForStudent) throws BbSecurityException;

  Id updateOverride(Id courseUserId, Id itemId, double score, String textInput, FormattedText comments, FormattedText forStudentComments) throws BbSecurityException;

  Id getOrCreateGradeId(Id courseUserId, Id itemId);

  void updateGrade(GradeDetail gradeDetail, boolean overrideIfManualItem, Id courseId) throws blackboard.platform.security.authentication.BbSecurityException;

  Map<String, FormattedText> getComments(Id courseUserId, Id gradableItemId) throws BbSecurityException;

  /**
   * The changed flags say which of the two comment texts to apply.
   */
  long setComments(Id courseUserId, Id gradableItemId, FormattedText studentComments, FormattedText instructorComments, boolean studentCommentsChanged, boolean instructorCommentsChanged) throws BbSecurityException;

  GradeWithAttemptScore getCourseGrade(Id courseId, Id studentId) throws BbSecurityException;

  void addAllAsAttendee(Id gradableItemId, Id groupId);

  /**
   * Takes the column's link reference id (the linkrefid column of GradableItem) instead of its id.
   */
  void addAllAsAttendee(String linkRefId, Id groupId);

  void syncAttendanceWithGroups(Id gradableItemId, Collection<Id> groupIds);

  void syncAttendanceWithGroup(Id gradableItemId, Id groupId);

  void syncAttendanceWithGroup(String linkRefId, Id groupId);

  boolean refreshCalculatedGrades(Id courseId, Id courseMemberId);

  /**
   * The course-wide form has no member argument; the other form names one course member.
   */
  boolean refreshCalculatedGrades(Id courseId);

  boolean canOverrideGrade(GradeDetail gradeDetail);
}
