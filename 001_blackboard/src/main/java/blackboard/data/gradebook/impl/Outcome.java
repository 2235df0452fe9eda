package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.ArrayList;
import java.util.List;

/**
 * The grade book entry of one course member for one outcome definition (grade center column),
 * with the member's attempts.
 */
public class Outcome extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Outcome.class );

  public Outcome()
  {
    // Both ids start unset and grade and score start null, so getScore(false) is null until
    // setScore is called.
    _bbAttributes.setId( "OutcomeDefinitionId", Id.UNSET_ID );
    _bbAttributes.setId( "CourseMembershipId", Id.UNSET_ID );
    _bbAttributes.setString( "Grade", null );
    _bbAttributes.setFloat( "Score", (Float) null );
  }

  public Id getOutcomeDefinitionId()
  {
    return _bbAttributes.getSafeId( "OutcomeDefinitionId" );
  }

  public void setOutcomeDefinitionId( Id value )
  {
    _bbAttributes.setId( "OutcomeDefinitionId", value );
  }

  public Id getCourseMembershipId()
  {
    return _bbAttributes.getSafeId( "CourseMembershipId" );
  }

  public void setCourseMembershipId( Id value )
  {
    _bbAttributes.setId( "CourseMembershipId", value );
  }

  public String getGrade()
  {
    return _bbAttributes.getSafeString( "Grade" );
  }

  public void setGrade( String value )
  {
    _bbAttributes.setString( "Grade", value );
  }

  /**
   * The score, or 0 when the outcome is not scored.
   */
  public float getScore()
  {
    return getScore( true ).floatValue();
  }

  /**
   * The score; when the outcome is not scored, 0 if safe is set, else null.
   */
  public Float getScore( boolean safe )
  {
    Float score = _bbAttributes.getFloat( "Score" );
    return ( score == null && safe ) ? Float.valueOf( 0f ) : score;
  }

  public void setScore( float score )
  {
    _bbAttributes.setFloat( "Score", score );
  }

  private List<Attempt> _attempts = new ArrayList<Attempt>();
  private OutcomeDefinition _outcomeDefinition;
  private CourseMembership _courseMembership;

  public List<Attempt> getAttempts()
  {
    return _attempts;
  }

  public void setAttempts( List<Attempt> attempts )
  {
    // Copies the list, so later changes to the caller's list do not reach the outcome; getAttempts
    // returns the live list.
    _attempts = new ArrayList<Attempt>( attempts );
  }

  public void addAttempt( Attempt attempt )
  {
    // The attempt takes whatever id this outcome has at this moment, so add attempts after the
    // outcome's id is set.
    attempt.setOutcomeId( getId() );
    _attempts.add( attempt );
  }

  /**
   * The most recently added attempt, or null when there is none.
   */
  public Attempt getLastAttempt()
  {
    // Last means last in list order: insertion order for addAttempt, the given order for
    // setAttempts.
    return _attempts.isEmpty() ? null : _attempts.get( _attempts.size() - 1 );
  }

  public OutcomeDefinition getOutcomeDefinition()
  {
    return _outcomeDefinition;
  }

  public void setOutcomeDefinition( OutcomeDefinition outcomeDefinition )
  {
    _outcomeDefinition = outcomeDefinition;
    // Keeps the stored id in step with the object; clearing the definition resets the id to
    // UNSET_ID.
    setOutcomeDefinitionId( ( outcomeDefinition == null ) ? Id.UNSET_ID : outcomeDefinition.getId() );
  }

  /**
   * The course membership of the outcome, when it was loaded with it; otherwise null.
   */
  public CourseMembership getCourseMembership()
  {
    return _courseMembership;
  }

  public void setCourseMembership( CourseMembership courseMembership )
  {
    _courseMembership = courseMembership;
  }
}
