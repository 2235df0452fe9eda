package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

/**
 * An attempt submitted for an assignment, either by a student or by a group.
 */
public interface SubmissionAttempt
{
  /**
   * GroupAttempt declares no getId; it comes from its superclass.
   */
  Id getId();

  /**
   * @return true when this object is the group attempt itself rather than a member's copy of it
   */
  boolean isTheActualGroupAttempt();

  /**
   * @return the text submitted with the attempt
   */
  FormattedText getStudentSubmission();

  void setStudentSubmission( FormattedText studentSubmission );

  /**
   * @return the comments the student made with the attempt
   */
  String getStudentComments();

  void setStudentComments( String comments );
}
