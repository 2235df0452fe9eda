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
 * A stage of grading a group attempt: the grade one delegated grader gave it, or the grade given
 * anonymously, kept apart from the group attempt until it is reconciled.
 */
@Table("group_attempt_staged_grading")
public class GroupAttemptStagedGrading extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( GroupAttemptStagedGrading.class );

  @Column(value = "group_attempt_pk1")
  @RefersTo(GroupAttempt.class)
  private Id _groupAttemptId;
  @Column(value = "grader_users_pk1")
  @RefersTo(User.class)
  private Id _graderUserId;
  @Column(value = "status")
  private AttemptStatus _status;
  /**
   * Nullable; restoreStolenValues gives the attempt 0 for a null score.
   */
  @Column(value = "score")
  private Double _score;
  @Column(value = "grade", multiByte = true)
  private String _grade;
  @Column(value = { "comments", "comments_format_type" }, multiByte = true, lob = true)
  private FormattedText _feedBackToUser;
  @Column(value = { "instructor_notes", "notes_format_type" }, multiByte = true, lob = true)
  private FormattedText _instructorNotes;
  @Column(value = "pending_anonymous_ind")
  private boolean _pendingAnonymous;
  @Column(value = "graded_anonymously_ind")
  private boolean _gradedAnonymously;
  @Column(value = "first_graded_date")
  private Calendar _firstGradedDate;
  @Column(value = "last_graded_date")
  private Calendar _lastGradedDate;

  public Id getGroupAttemptId()
  {
    return _groupAttemptId;
  }

  public void setGroupAttemptId( Id groupAttemptId )
  {
    _groupAttemptId = groupAttemptId;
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

  public boolean isPendingAnonymous()
  {
    return _pendingAnonymous;
  }

  public void setPendingAnonymous( boolean pendingAnonymous )
  {
    _pendingAnonymous = pendingAnonymous;
  }

  public boolean isGradedAnonymously()
  {
    return _gradedAnonymously;
  }

  public void setGradedAnonymously( boolean gradedAnonymously )
  {
    _gradedAnonymously = gradedAnonymously;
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
   * Moves the grade values (score, grade, feedback and notes) out of the attempt into this row, so
   * the attempt can be stored without them.
   */
  public void stealAttemptValues( GroupAttempt attempt )
  {
    // Copies before clearing; clearing first would store the cleared values here and lose the
    // grade.
    copyValuesFrom( attempt );
    // The score is reset to 0, not cleared. The status is copied but left on the attempt.
    attempt.setScore( 0 );
    attempt.setGrade( null );
    attempt.setFeedBackToUser( null );
    attempt.setInstructorNotes( null );
  }

  /**
   * Puts the values taken by {@link #stealAttemptValues(GroupAttempt)} back onto the attempt.
   */
  public void restoreStolenValues( GroupAttempt attempt )
  {
    // The status is not put back, since stealing never removed it from the attempt.
    attempt.setScore( _score == null ? 0 : _score.doubleValue() );
    attempt.setGrade( _grade );
    attempt.setFeedBackToUser( _feedBackToUser );
    attempt.setInstructorNotes( _instructorNotes );
  }

  private void copyValuesFrom( GroupAttempt attempt )
  {
    // Only the status, score, grade, feedback and notes are taken; the graded dates and flags stay
    // as they are.
    _status = attempt.getStatus();
    _score = Double.valueOf( attempt.getScore() );
    _grade = attempt.getGrade();
    _feedBackToUser = attempt.getFeedBackToUser();
    _instructorNotes = attempt.getInstructorNotes();
  }

  /**
   * Takes over the identity of an existing row (id, attempt, grader and flags) so persisting this
   * row updates that one.
   */
  public void setFromExistingRow( GroupAttemptStagedGrading row )
  {
    // A null row leaves this row's id and identity untouched.
    if ( row == null )
    {
      return;
    }
    // Status, score, grade, feedback, notes and last graded date are not taken over, so the values
    // already set on this row win.
    setId( row.getId() );
    _groupAttemptId = row.getGroupAttemptId();
    _graderUserId = row.getGraderUserId();
    _pendingAnonymous = row.isPendingAnonymous();
    _gradedAnonymously = row.isGradedAnonymously();
    // Carried over so updateGradedDates keeps the original first graded date.
    _firstGradedDate = row.getFirstGradedDate();
  }

  /**
   * Sets the same field as setGroupAttemptId.
   */
  public void setRelatedAttemptId( Id attemptId )
  {
    _groupAttemptId = attemptId;
  }

  /**
   * Stamps the row as graded now; the first graded date is kept once set.
   */
  public void updateGradedDates()
  {
    // On the first grading both dates hold this same Calendar object, so changing one changes the
    // other.
    Calendar now = Calendar.getInstance();
    if ( _firstGradedDate == null )
    {
      _firstGradedDate = now;
    }
    _lastGradedDate = now;
  }
}
