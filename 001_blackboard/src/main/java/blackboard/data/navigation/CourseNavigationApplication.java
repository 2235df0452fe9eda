package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The per-course settings of one tool: whether it is enabled, its label in the course, and
 * its guest and observer access.
 */
public class CourseNavigationApplication extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( CourseNavigationApplication.class );

  public CourseNavigationApplication()
  {
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setString( "Application", null );
    _bbAttributes.setString( "Label", null );
    // A new tool starts enabled but closed to guests and observers, the reverse of the CourseToc
    // access defaults.
    _bbAttributes.setBoolean( "IsEnabled", true );
    _bbAttributes.setBoolean( "AllowGuests", false );
    _bbAttributes.setBoolean( "AllowObservers", false );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public String getApplication()
  {
    return _bbAttributes.getSafeString( "Application" );
  }

  public void setApplication( String value )
  {
    _bbAttributes.setString( "Application", value );
  }

  public String getLabel()
  {
    return _bbAttributes.getSafeString( "Label" );
  }

  public void setLabel( String value )
  {
    _bbAttributes.setString( "Label", value );
  }

  public boolean getIsEnabled()
  {
    return _bbAttributes.getSafeBoolean( "IsEnabled" ).booleanValue();
  }

  public void setIsEnabled( boolean value )
  {
    _bbAttributes.setBoolean( "IsEnabled", value );
  }

  public boolean getAllowGuests()
  {
    return _bbAttributes.getSafeBoolean( "AllowGuests" ).booleanValue();
  }

  public void setAllowGuests( boolean value )
  {
    _bbAttributes.setBoolean( "AllowGuests", value );
  }

  public boolean getAllowObservers()
  {
    return _bbAttributes.getSafeBoolean( "AllowObservers" ).booleanValue();
  }

  public void setAllowObservers( boolean value )
  {
    _bbAttributes.setBoolean( "AllowObservers", value );
  }

  /**
   * The label as stored, before any localization of built-in labels.
   */
  public String getPersistentLabel()
  {
    // Returns getLabel unchanged in this class.
    return getLabel();
  }
}
