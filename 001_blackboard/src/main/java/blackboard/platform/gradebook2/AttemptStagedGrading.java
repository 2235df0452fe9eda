package blackboard.platform.gradebook2;

import blackboard.base.FormattedText;
import blackboard.data.AbstractIdentifiable;
import blackboard.data.user.User;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

import java.util.Calendar;

/**
 * A stage of grading an attempt: the grade one delegated grader gave it, or the grade given
 * anonymously, kept apart from the attempt until it is reconciled.
 */
@Table("attempt_staged_grading")
public class AttemptStagedGrading extends AbstractIdentifiable
{
  /**
   * Data type carried by ids of staged grading rows.
   */
  public static final DataType DATA_TYPE = new DataType( AttemptStagedGrading.class );

  @Column(value = "attempt_pk1")
  @RefersTo(AttemptDetail.class)
  private Id _attemptId;
  /**
   * The delegated grader who gave this stage's grade.
   */
  @Column(value = "grader_users_pk1")
  @RefersTo(User.class)
  private Id _graderUserId;
  @Column(value = "status")
  private AttemptStatus _status;
  /**
   * Boxed, so a stage can hold no score at all, while the attempt's score is a primitive double.
   */
  @Column(value = "score")
  private Double _score;
  @Column(value = "grade", multiByte = true)
  private String _grade;
  /**
   * Comments and their format type are two columns read into one FormattedText. The attempt table
   * names its comments column instructor_comments instead.
   */
  @Column(value = { "comments", "comments_format_type" }, multiByte = true, lob = true)
  private FormattedText _feedBackToUser;
  @Column(value = { "instructor_notes", "notes_format_type" }, multiByte = true, lob = true)
  private FormattedText _instructorNotes;
  @Column(value = "override_ind")
  private boolean _override;
  @Column(value = "pending_anonymous_ind")
  private boolean _pendingAnonymous;
  @Column(value = "reconciliation_mode")
  private ReconciliationMode _reconciliationMode;
  /**
   * The first and last graded dates belong to this row and are not copied onto the attempt.
   */
  @Column(value = "first_graded_date")
  private Calendar _firstGradedDate;
  @Column(value = "last_graded_date")
  private Calendar _lastGradedDate;

  public Id getAttemptId()
  {
    return _attemptId;
  }

  public void setAttemptId( Id attemptId )
  {
    _attemptId = attemptId;
  }

  public Id getGraderUserId()
  {
    return _graderUserId;
  }

  public void setGraderUserId( Id graderUserId )
  {
    _graderUserId = graderUserId;
  }

  public AttemptStatus getStatus()
  {
    return _status;
  }

  public void setStatus( AttemptStatus status )
  {
    _status = status;
  }

  public Double getScore()
  {
    return _score;
  }

  public void setScore( Double score )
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
    return _feedBackToUser;
  }

  public void setFeedBackToUser( FormattedText feedBackToUser )
  {
    _feedBackToUser = feedBackToUser;
  }

  public FormattedText getInstructorNotes()
  {
    return _instructorNotes;
  }

  public void setInstructorNotes( FormattedText instructorNotes )
  {
    _instructorNotes = instructorNotes;
  }

  public boolean isOverride()
  {
    return _override;
  }

  public void setOverride( boolean override )
  {
    _override = override;
  }

  public boolean isPendingAnonymous()
  {
    return _pendingAnonymous;
  }

  public void setPendingAnonymous( boolean pendingAnonymous )
  {
    _pendingAnonymous = pendingAnonymous;
  }

  public ReconciliationMode getReconciliationMode()
  {
    return _reconciliationMode;
  }

  public void setReconciliationMode( ReconciliationMode reconciliationMode )
  {
    _reconciliationMode = reconciliationMode;
  }

  public Calendar getFirstGradedDate()
  {
    return _firstGradedDate;
  }

  public void setFirstGradedDate( Calendar firstGradedDate )
  {
    _firstGradedDate = firstGradedDate;
  }

  public Calendar getLastGradedDate()
  {
    return _lastGradedDate;
  }

  public void setLastGradedDate( Calendar lastGradedDate )
  {
    _lastGradedDate = lastGradedDate;
  }


  /**
   * Copies the grade values of this row onto the attempt.
   */
  public void copyOverAttempt( AttemptDetail attempt )
  {
    // Only status, score, grade, feedback, notes and override are copied. The grader,
    // reconciliation mode, pending-anonymous flag and dates stay on this row.
    attempt.setStatus( _status );
    // A null staged score is written as 0, since the attempt's score cannot hold null.
    attempt.setScore( _score == null ? 0 : _score.doubleValue() );
    attempt.setGrade( _grade );
    attempt.setFeedBackToUser( _feedBackToUser );
    attempt.setInstructorNotes( _instructorNotes );
    attempt.setOverride( _override );
  }
}
