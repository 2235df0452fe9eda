package blackboard.data.gradebook.impl;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The grade book display settings of a course.
 */
public class GradeBookSettings extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( GradeBookSettings.class );

  public GradeBookSettings()
  {
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    // Both name-order flags are stored on their own, and nothing keeps them exclusive. The default
    // order is last, then first.
    _bbAttributes.setBoolean( "FirstLastInd", false );
    _bbAttributes.setBoolean( "LastFirstInd", true );
    _bbAttributes.setBoolean( "StudentIdInd", false );
    _bbAttributes.setBoolean( "UserIdInd", false );
    _bbAttributes.setBoolean( "DisplayAvgInd", false );
    // Instructor comments are shown by default.
    _bbAttributes.setBoolean( "DisplayCommentsInd", true );
    _bbAttributes.setString( "WeightedBy", null );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public boolean getFirstLastInd()
  {
    return _bbAttributes.getSafeBoolean( "FirstLastInd" ).booleanValue();
  }

  public void setFirstLastInd( boolean value )
  {
    _bbAttributes.setBoolean( "FirstLastInd", value );
  }

  public boolean getLastFirstInd()
  {
    return _bbAttributes.getSafeBoolean( "LastFirstInd" ).booleanValue();
  }

  public void setLastFirstInd( boolean value )
  {
    _bbAttributes.setBoolean( "LastFirstInd", value );
  }

  public boolean getStudentIdInd()
  {
    return _bbAttributes.getSafeBoolean( "StudentIdInd" ).booleanValue();
  }

  public void setStudentIdInd( boolean value )
  {
    _bbAttributes.setBoolean( "StudentIdInd", value );
  }

  public boolean getUserIdInd()
  {
    return _bbAttributes.getSafeBoolean( "UserIdInd" ).booleanValue();
  }

  public void setUserIdInd( boolean value )
  {
    _bbAttributes.setBoolean( "UserIdInd", value );
  }

  public boolean getDisplayAvgInd()
  {
    return _bbAttributes.getSafeBoolean( "DisplayAvgInd" ).booleanValue();
  }

  public void setDisplayAvgInd( boolean value )
  {
    _bbAttributes.setBoolean( "DisplayAvgInd", value );
  }

  public boolean getDisplayCommentsInd()
  {
    return _bbAttributes.getSafeBoolean( "DisplayCommentsInd" ).booleanValue();
  }

  public void setDisplayCommentsInd( boolean value )
  {
    _bbAttributes.setBoolean( "DisplayCommentsInd", value );
  }

  public String getWeightedBy()
  {
    return _bbAttributes.getSafeString( "WeightedBy" );
  }

  public void setWeightedBy( String value )
  {
    _bbAttributes.setString( "WeightedBy", value );
  }

  /**
   * True when instructor comments are shown to students.
   */
  public boolean areCommentsDisplayed()
  {
    // Same value as getDisplayCommentsInd.
    return getDisplayCommentsInd();
  }
}
