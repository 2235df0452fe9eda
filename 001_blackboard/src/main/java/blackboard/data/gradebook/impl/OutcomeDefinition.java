package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.data.course.CourseMembership;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.ArrayList;
import java.util.List;

/**
 * A grade center column: what is graded, how many points are possible, and the outcomes of
 * the course members.
 */
public class OutcomeDefinition extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( OutcomeDefinition.class );

  public OutcomeDefinition()
  {
    // Defaults: no ids, zero possible points and weight, position 0, scorable and visible, not
    // calculated. Category is not set here.
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "ContentId", Id.UNSET_ID );
    _bbAttributes.setId( "GradebookTypeId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "LinkId", null );
    _bbAttributes.setString( "ScoreProviderHandle", null );
    _bbAttributes.setFloat( "Possible", 0f );
    _bbAttributes.setFloat( "Weight", 0f );
    _bbAttributes.setInteger( "Position", 0 );
    _bbAttributes.setBoolean( "IsCalculated", false );
    _bbAttributes.setBoolean( "IsScorable", true );
    _bbAttributes.setBoolean( "IsVisible", true );
    _bbAttributes.setBoolean( "IgnoreUnscoredAttempts", false );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public Id getContentId()
  {
    return _bbAttributes.getSafeId( "ContentId" );
  }

  public void setContentId( Id value )
  {
    _bbAttributes.setId( "ContentId", value );
  }

  public Id getGradebookTypeId()
  {
    return _bbAttributes.getSafeId( "GradebookTypeId" );
  }

  public void setGradebookTypeId( Id value )
  {
    _bbAttributes.setId( "GradebookTypeId", value );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString( "Description" );
  }

  public void setDescription( String value )
  {
    _bbAttributes.setString( "Description", value );
  }

  public String getLinkId()
  {
    return _bbAttributes.getSafeString( "LinkId" );
  }

  public void setLinkId( String value )
  {
    _bbAttributes.setString( "LinkId", value );
  }

  public String getScoreProviderHandle()
  {
    return _bbAttributes.getSafeString( "ScoreProviderHandle" );
  }

  public void setScoreProviderHandle( String value )
  {
    _bbAttributes.setString( "ScoreProviderHandle", value );
  }

  public float getPossible()
  {
    return _bbAttributes.getSafeFloat( "Possible" ).floatValue();
  }

  public void setPossible( float value )
  {
    _bbAttributes.setFloat( "Possible", value );
  }

  public float getWeight()
  {
    return _bbAttributes.getSafeFloat( "Weight" ).floatValue();
  }

  public void setWeight( float value )
  {
    _bbAttributes.setFloat( "Weight", value );
  }

  public int getPosition()
  {
    return _bbAttributes.getSafeInteger( "Position" ).intValue();
  }

  public void setPosition( int value )
  {
    _bbAttributes.setInteger( "Position", value );
  }

  public boolean getIsCalculated()
  {
    return _bbAttributes.getSafeBoolean( "IsCalculated" ).booleanValue();
  }

  public void setIsCalculated( boolean value )
  {
    _bbAttributes.setBoolean( "IsCalculated", value );
  }

  public boolean getIsScorable()
  {
    return _bbAttributes.getSafeBoolean( "IsScorable" ).booleanValue();
  }

  public void setIsScorable( boolean value )
  {
    _bbAttributes.setBoolean( "IsScorable", value );
  }

  public boolean getIsVisible()
  {
    return _bbAttributes.getSafeBoolean( "IsVisible" ).booleanValue();
  }

  public void setIsVisible( boolean value )
  {
    _bbAttributes.setBoolean( "IsVisible", value );
  }

  public boolean getIgnoreUnscoredAttempts()
  {
    return _bbAttributes.getSafeBoolean( "IgnoreUnscoredAttempts" ).booleanValue();
  }

  public void setIgnoreUnscoredAttempts( boolean value )
  {
    _bbAttributes.setBoolean( "IgnoreUnscoredAttempts", value );
  }

  private List<Outcome> _outcomes = new ArrayList<Outcome>();

  /**
   * The is-accessors are aliases of the get-accessors above and read the same attributes.
   */
  public boolean isCalculated()
  {
    return getIsCalculated();
  }

  public boolean isScorable()
  {
    return getIsScorable();
  }

  public boolean isIgnoreUnscoredAttempts()
  {
    return getIgnoreUnscoredAttempts();
  }

  public OutcomeDefinitionCategory getCategory()
  {
    OutcomeDefinitionCategory category = (OutcomeDefinitionCategory) _bbAttributes.getObject( "Category" );
    // A null attribute reads as UNCATEGORIZED, so this never returns null.
    return ( category == null ) ? OutcomeDefinitionCategory.UNCATEGORIZED : category;
  }

  public void setCategory( OutcomeDefinitionCategory category )
  {
    _bbAttributes.setObject( "Category", category );
  }

  /**
   * The outcomes of the column; with onlyStudents, only those whose loaded course membership is
   * in the student role (outcomes loaded without their membership are kept).
   */
  public Outcome[] getOutcomes( boolean onlyStudents )
  {
    List<Outcome> result = new ArrayList<Outcome>();
    for ( Outcome outcome : _outcomes )
    {
      CourseMembership cm = outcome.getCourseMembership();
      // A null membership passes even with onlyStudents; e.g. outcomes of one student, one
      // instructor and one without membership give two.
      if ( !onlyStudents || cm == null || cm.getRole() == CourseMembership.Role.STUDENT )
      {
        result.add( outcome );
      }
    }
    // A fresh array on each call; changing it does not change the column's outcomes.
    return result.toArray( new Outcome[ result.size() ] );
  }

  public void setOutcomes( List<Outcome> outcomes )
  {
    // Copies the list but, unlike addOutcome, does not point the outcomes back at this definition
    // or set their definition id.
    _outcomes = new ArrayList<Outcome>( outcomes );
  }

  public void addOutcome( Outcome outcome )
  {
    // Links the outcome back before adding it, which also sets its definition id to this
    // definition's id.
    outcome.setOutcomeDefinition( this );
    _outcomes.add( outcome );
  }

  /**
   * The outcome of the given course membership.
   */
  public Outcome findOutcome( Id courseMembershipId ) throws NoSuchOutcomeException
  {
    // Linear search in list order; with duplicate memberships the first match wins.
    for ( Outcome outcome : _outcomes )
    {
      if ( outcome.getCourseMembershipId().equals( courseMembershipId ) )
      {
        return outcome;
      }
    }
    // No match is an exception, never a null return.
    throw new NoSuchOutcomeException( "No outcome for course membership " + courseMembershipId );
  }
}
