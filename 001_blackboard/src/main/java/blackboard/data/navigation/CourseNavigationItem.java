package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The per-course setting of one navigation item (tool): whether it is enabled in the course.
 */
public class CourseNavigationItem extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( CourseNavigationItem.class );

  public CourseNavigationItem()
  {
    _bbAttributes.setString( "InternalHandle", null );
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    // Starts enabled with no handle and an unset course id, so an item stays on until explicitly
    // disabled.
    _bbAttributes.setBoolean( "IsEnabled", true );
  }

  public String getInternalHandle()
  {
    return _bbAttributes.getSafeString( "InternalHandle" );
  }

  public void setInternalHandle( String value )
  {
    _bbAttributes.setString( "InternalHandle", value );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public boolean getIsEnabled()
  {
    return _bbAttributes.getSafeBoolean( "IsEnabled" ).booleanValue();
  }

  public void setIsEnabled( boolean value )
  {
    _bbAttributes.setBoolean( "IsEnabled", value );
  }

}
