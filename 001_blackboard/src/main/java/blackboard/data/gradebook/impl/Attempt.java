package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.platform.gradebook2.ReconciliationMode;
import java.util.Calendar;

/**
 * One attempt of a course member at a gradable item: its score, grade, status and feedback.
 */
public class Attempt extends BbObject implements IAttempt
{
  /**
   * Kept fixed so serialized instances stay readable after changes to the class.
   */
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Attempt.class );

  /**
   * A new attempt is NOT_ATTEMPTED with a score of 0 and an unset outcome id.
   */
  public Attempt()
  {
    _bbAttributes.setId( "OutcomeId", Id.UNSET_ID );
    _bbAttributes.setFloat( "Score", 0f );
    _bbAttributes.setString( "Grade", null );
    _bbAttributes.setCalendar( "AttemptedDate", null );
    _bbAttributes.setString( "FeedbackToUser", null );
    _bbAttributes.setString( "InstructorNotes", null );
    _bbAttributes.setObject( "Status", IAttempt.Status.NOT_ATTEMPTED );
    _bbAttributes.setObject( "ReconciliationMode", null );
  }

  public Id getOutcomeId()
  {
    return _bbAttributes.getSafeId( "OutcomeId" );
  }

  public void setOutcomeId( Id value )
  {
    _bbAttributes.setId( "OutcomeId", value );
  }

  public float getScore()
  {
    return _bbAttributes.getSafeFloat( "Score" ).floatValue();
  }

  public void setScore( float value )
  {
    _bbAttributes.setFloat( "Score", value );
  }

  public String getGrade()
  {
    return _bbAttributes.getSafeString( "Grade" );
  }

  public void setGrade( String value )
  {
    _bbAttributes.setString( "Grade", value );
  }

  public Calendar getAttemptedDate()
  {
    // Read without the "safe" accessor, so this stays null until a date is set.
    return _bbAttributes.getCalendar( "AttemptedDate" );
  }

  public void setAttemptedDate( Calendar value )
  {
    _bbAttributes.setCalendar( "AttemptedDate", value );
  }

  public String getFeedbackToUser()
  {
    return _bbAttributes.getSafeString( "FeedbackToUser" );
  }

  public void setFeedbackToUser( String value )
  {
    _bbAttributes.setString( "FeedbackToUser", value );
  }

  public String getInstructorNotes()
  {
    return _bbAttributes.getSafeString( "InstructorNotes" );
  }

  public void setInstructorNotes( String value )
  {
    _bbAttributes.setString( "InstructorNotes", value );
  }

  @Override
  public IAttempt.Status getStatus()
  {
    // Holds whatever was last stored. The status is null only if setStatus(null) was called.
    return (IAttempt.Status) _bbAttributes.getObject( "Status" );
  }

  @Override
  public void setStatus( IAttempt.Status status )
  {
    _bbAttributes.setObject( "Status", status );
  }

  public ReconciliationMode getReconciliationMode()
  {
    // Null until set, since the constructor stores null.
    return (ReconciliationMode) _bbAttributes.getObject( "ReconciliationMode" );
  }

  public void setReconciliationMode( ReconciliationMode mode )
  {
    _bbAttributes.setObject( "ReconciliationMode", mode );
  }
}
