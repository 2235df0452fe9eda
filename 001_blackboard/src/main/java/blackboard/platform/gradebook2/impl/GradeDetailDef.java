/*
 * Holds GradeDetail mapping property names as string constants, which GradeDetailDAO passes to
 * query filters and to removeMapping on cloned maps so that a persist leaves the removed fields
 * unchanged.
 */
package blackboard.platform.gradebook2.impl;

public interface GradeDetailDef
{

  String AVERAGE_SCORE      = "averageScore";
  String COURSE_USER_ID     = "courseUserId";
  String EXCLUDED           = "excluded";
  String EXEMPT             = "exempt";
  String FIRST_ATTEMPT_ID   = "firstAttemptId";
  String GRADABLE_ITEM_ID   = "gradableItemId";
  String HAS_EXEMPT_ATTEMPT = "hasExemptAttempt";
  String HIGHEST_ATTEMPT_ID = "highestAttemptId";
  String ID                 = "id";
  /**
   * GradeDetailDAO removes this mapping when the notes box is not dirty, so a persist keeps the
   * stored instructor comments.
   */
  String INSTRUCTOR_COMMENTS       = "instructorComments";
  String LAST_ATTEMPT_ID    = "lastAttemptId";
  String LOWEST_ATTEMPT_ID  = "lowestAttemptId";
  String MANUAL_GRADE       = "manualGrade";
  String MANUAL_SCORE       = "manualScore";
  String OVERRIDE_DATE      = "overrideDate";
  String STATUS             = "status";
  /**
   * Names the student comments mapping, "studentComments".
   */
  String STUDENT_COMMENTS   = "studentComments";

}
