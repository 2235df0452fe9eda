package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;
import blackboard.portal.data.PortalBranding.CourseNameUsageType;
import java.util.Calendar;

/**
 * The look of the site for a host name and/or role: its theme, color palette and how course names show.
 */
@Table( "branding" )
public class Branding extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( Branding.class );

  @Column( "name" )
  private String _name;

  /**
   * Matched ignoring case when a branding is chosen for a request's host.
   */
  @Column( "host_name" )
  private String _hostName;

  /**
   * Null means the branding applies to the host for every role. A match on host and role is
   * preferred over it.
   */
  @Column( "role_pk1" )
  private Id _roleId;

  @Column( "theme_pk1" )
  @RefersTo( Theme.class )
  private Id _themeId;

  @Column( "color_palette_pk1" )
  @RefersTo( ColorPalette.class )
  private Id _colorPaletteId;

  /**
   * New brandings show the course name unless set otherwise.
   */
  @Column( "course_name_usage" )
  private CourseNameUsageType _courseNameUsage = CourseNameUsageType.COURSENAME;

  /**
   * The fallback used when no branding matches the host.
   */
  @Column( "default_ind" )
  private boolean _isDefault;

  /**
   * Starts at creation time. BrandingManagerImpl overwrites it with the current time on every
   * save.
   */
  @Column( "dtmodified" )
  private Calendar _lastUpdated = Calendar.getInstance();

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getHostName()
  {
    return _hostName;
  }

  public void setHostName( String hostName )
  {
    _hostName = hostName;
  }

  public Id getRoleId()
  {
    return _roleId;
  }

  public void setRoleId( Id roleId )
  {
    _roleId = roleId;
  }

  public Id getThemeId()
  {
    return _themeId;
  }

  public void setThemeId( Id themeId )
  {
    _themeId = themeId;
  }

  public Id getColorPaletteId()
  {
    return _colorPaletteId;
  }

  public void setColorPaletteId( Id colorPaletteId )
  {
    _colorPaletteId = colorPaletteId;
  }

  public CourseNameUsageType getCourseNameUsage()
  {
    return _courseNameUsage;
  }

  public void setCourseNameUsage( CourseNameUsageType courseNameUsage )
  {
    _courseNameUsage = courseNameUsage;
  }

  public boolean getIsDefault()
  {
    return _isDefault;
  }

  public void setIsDefault( boolean isDefault )
  {
    _isDefault = isDefault;
  }

  public Calendar getLastUpdated()
  {
    return _lastUpdated;
  }

  public void setLastUpdated( Calendar lastUpdated )
  {
    _lastUpdated = lastUpdated;
  }
}
