package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.persist.impl.mapping.annotation.Column;

/**
 * Fields shared by individual and group attempts: status, score, grade, feedback and notes.
 */
public abstract class BaseAttempt extends AbstractIdentifiable
{
  @Column("status")
  protected AttemptStatus _status;
  /**
   * Primitive, so an attempt never holds a null score. An unset score reads as 0.0.
   */
  @Column("score")
  protected double _score;
  @Column(value = "grade", multiByte = true)
  protected String _grade;
  /**
   * Comment text and its format type are two columns read into one FormattedText.
   */
  @Column(value = { "instructor_comments", "comments_format_type" }, multiByte = true, lob = true)
  protected FormattedText _feedbackToUser;
  @Column(value = { "instructor_notes", "notes_format_type" }, multiByte = true, lob = true)
  protected FormattedText _instructorNotes;
  @Column("reconciliation_mode")
  protected ReconciliationMode _reconciliationMode;

  public AttemptStatus getStatus()
  {
    return _status;
  }

  public void setStatus( AttemptStatus status )
  {
    _status = status;
  }

  /**
   * @return the resource key of the attempt's status, empty when the status is not set
   */
  public String getStatusKey()
  {
    // The key is the constant name in lower case: NEEDS_GRADING gives
    // "attempt.status.needs_grading". Renaming a constant therefore changes its resource key.
    return ( _status == null ) ? "" : "attempt.status." + _status.name().toLowerCase();
  }

  public double getScore()
  {
    return _score;
  }

  public void setScore( double score )
  {
    _score = score;
  }

  public String getGrade()
  {
    return _grade;
  }

  public void setGrade( String grade )
  {
    _grade = grade;
  }

  public FormattedText getFeedBackToUser()
  {
    return _feedbackToUser;
  }

  public void setFeedBackToUser( FormattedText feedbackToUser )
  {
    _feedbackToUser = feedbackToUser;
  }

  public FormattedText getInstructorNotes()
  {
    return _instructorNotes;
  }

  public void setInstructorNotes( FormattedText instructorNotes )
  {
    _instructorNotes = instructorNotes;
  }

  public ReconciliationMode getReconciliationMode()
  {
    return _reconciliationMode;
  }

  public void setReconciliationMode( ReconciliationMode reconciliationMode )
  {
    _reconciliationMode = reconciliationMode;
  }
}
