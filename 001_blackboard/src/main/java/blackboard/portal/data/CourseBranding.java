package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The banner and navigation colors chosen for one course.
 */
public class CourseBranding extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( CourseBranding.class );

  public CourseBranding()
  {
    // Starts with no course (unset id) and empty strings for the banner and both colors. Covers
    // the same three values as CourseBrand, but for a single course.
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setString( "BannerImage", "" );
    _bbAttributes.setString( "NavColorBg", "" );
    _bbAttributes.setString( "NavColorFg", "" );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public String getBannerImage()
  {
    return _bbAttributes.getSafeString( "BannerImage" );
  }

  public void setBannerImage( String value )
  {
    _bbAttributes.setString( "BannerImage", value );
  }

  public String getNavColorBg()
  {
    return _bbAttributes.getSafeString( "NavColorBg" );
  }

  public void setNavColorBg( String value )
  {
    _bbAttributes.setString( "NavColorBg", value );
  }

  public String getNavColorFg()
  {
    return _bbAttributes.getSafeString( "NavColorFg" );
  }

  public void setNavColorFg( String value )
  {
    _bbAttributes.setString( "NavColorFg", value );
  }
}
