/*
 * Plain holder for one grade row read from a CSV upload, with no logic beyond getters and setters.
 * It pairs a user name and course membership id with either a numeric score or free text input,
 * plus instructor and student comments. The flags `_nullWithAttempts` and `_doOverride` and the
 * attempt id only record values set by callers. No call order is required.
 */
package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.persist.Id;

public class CsvGrade
{
  private Double _attemptScore;
  private String _userName;
  private Id _courseUserId;
  private String _textInput;
  private FormattedText _instructorComments;
  private FormattedText _studentFeedbackComment;
  /**
   * Starts false and changes only through setNullWithAttempts; the class only stores it.
   */
  private boolean _nullWithAttempts = false;
  private Id _attemptId;
  /**
   * Primitive boolean, so it reads false until setDoOverride is called.
   */
  private boolean _doOverride;

  public Double getAttemptScore() { return _attemptScore; }
  public void setAttemptScore(Double score) { _attemptScore = score; }
  public String getTextInput() { return _textInput; }
  public void setTextInput(String textInput) { _textInput = textInput; }
  public String getUserName() { return _userName; }
  public void setUserName(String userName) { _userName = userName; }
  public Id getCourseUserId() { return _courseUserId; }
  public void setCourseUserId(Id courseUserId) { _courseUserId = courseUserId; }
  public FormattedText getInstructorComments() { return _instructorComments; }
  public void setInstructorComments(FormattedText comments)
  { _instructorComments = comments; }
  public FormattedText getStudentFeedbackComment()
  { return _studentFeedbackComment; }
  public void setStudentFeedbackComment(FormattedText feedbackComment)
  { _studentFeedbackComment = feedbackComment; }

  @Override
  public String toString()
  {
    // Always writes the user name, even when null, and adds the score and text input lines only
    // when they are non-null, so a text-only row shows no score line.
    StringBuilder sb = new StringBuilder("CsvGrade:[\n");
    sb.append("\t userName[" + _userName + "]\n");
    if (_attemptScore != null)
    {
      sb.append("\t attemptScore [" + _attemptScore + "] ]");
    }
    if (_textInput != null)
    {
      sb.append("\t textInput [" + _textInput + "] ]");
    }
    return sb.toString();
  }

  public void setNullWithAttempts(boolean nullWithAttempts)
  {
    this._nullWithAttempts = nullWithAttempts;
  }

  public boolean isNullWithAttempts()
  {
    return _nullWithAttempts;
  }

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId(Id _attemptId)
  {
    this._attemptId = _attemptId;
  }

  public boolean isDoOverride()
  {
    return _doOverride;
  }

  public void setDoOverride(boolean _doOverride)
  {
    this._doOverride = _doOverride;
  }
}
