package blackboard.portal.data;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * The colors and banner of course pages.
 */
@Table( "course_brand" )
public class CourseBrand extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( CourseBrand.class );

  /**
   * Plain mapped fields with no initial value, so all three are null until set. CourseBranding
   * instead starts with empty strings.
   */
  @Column( "banner_image" )
  private String _bannerImage;

  @Column( "nav_color_bg" )
  private String _navColorBg;

  /**
   * Colors are stored as plain strings; no format is checked here.
   */
  @Column( "nav_color_fg" )
  private String _navColorFg;

  public String getBannerImage()
  {
    return _bannerImage;
  }

  public void setBannerImage( String bannerImage )
  {
    _bannerImage = bannerImage;
  }

  public String getNavColorBg()
  {
    return _navColorBg;
  }

  public void setNavColorBg( String navColorBg )
  {
    _navColorBg = navColorBg;
  }

  public String getNavColorFg()
  {
    return _navColorFg;
  }

  public void setNavColorFg( String navColorFg )
  {
    _navColorFg = navColorFg;
  }
}
