package blackboard.platform.branding.common;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * A theme: the style sheets and images of the site. Default themes ship under /themes, custom ones
 * are uploaded under /branding/themes. Layout settings (frame size, icon set, tabs, course name use)
 * live in the theme's theme.properties and are filled in when the theme is loaded.
 */
@Table( "theme" )
public class Theme extends AbstractIdentifiable
{
  public static final DataType DATA_TYPE = new DataType( Theme.class );

  public enum FrameSize
  {
    NARROW, MEDIUM, WIDE;

    /**
     * @return the value named (case ignored), or the default (MEDIUM) for an unknown name
     */
    public static FrameSize getEnum( String value )
    {
      return Theme.getEnum( FrameSize.class, value, MEDIUM );
    }
  }

  public enum IconSet
  {
    CLASSIC, MODERN;

    public static IconSet getEnum( String value )
    {
      return Theme.getEnum( IconSet.class, value, CLASSIC );
    }
  }

  public enum TabAlignment
  {
    LEFT, CENTER, RIGHT;

    public static TabAlignment getEnum( String value )
    {
      return Theme.getEnum( TabAlignment.class, value, LEFT );
    }
  }

  public enum TabStyleValue
  {
    ROUNDED, SQUARE, TEXT;

    public static TabStyleValue getEnum( String value )
    {
      return Theme.getEnum( TabStyleValue.class, value, ROUNDED );
    }
  }

  public enum CourseNameUsage
  {
    COURSEID, COURSENAME, COURSENAMEANDID, COURSEIDANDNAME;

    public static CourseNameUsage getEnum( String value )
    {
      return Theme.getEnum( CourseNameUsage.class, value, COURSENAME );
    }
  }

  /**
   * Shared lookup for the nested enums. Surrounding spaces are trimmed and case is ignored, so "
   * wide " gives WIDE. Null or unknown text gives the default and never throws.
   */
  private static <E extends Enum<E>> E getEnum( Class<E> cls, String value, E defaultValue )
  {
    if ( null != value )
    {
      for ( E e : cls.getEnumConstants() )
      {
        if ( e.name().equalsIgnoreCase( value.trim() ) )
        {
          return e;
        }
      }
    }
    return defaultValue;
  }

  @Column( value = "name", multiByte = true )
  private String _name;

  @Column( "ext_ref" )
  private String _extRef;

  @Column( value = "description", multiByte = true )
  private String _description;

  @Column( "default_ind" )
  private boolean _isDefault;

  @Column( "theme_type_pk1" )
  @RefersTo( ThemeType.class )
  private Id _themeTypeId;

  private FrameSize _frameSize = FrameSize.MEDIUM;
  /**
   * No default here: null stands for the system's icon set, unlike the other settings.
   */
  private IconSet _iconSet;
  private TabAlignment _tabAlignment = TabAlignment.LEFT;
  private TabStyleValue _tabStyle = TabStyleValue.ROUNDED;
  private CourseNameUsage _courseNameUsage = CourseNameUsage.COURSENAME;

  public String getName()
  {
    return _name;
  }

  public void setName( String name )
  {
    _name = name;
  }

  public String getExtRef()
  {
    return _extRef;
  }

  public void setExtRef( String extRef )
  {
    _extRef = extRef;
  }

  public String getDescription()
  {
    return _description;
  }

  public void setDescription( String description )
  {
    _description = description;
  }

  public boolean getIsDefault()
  {
    return _isDefault;
  }

  public void setIsDefault( boolean isDefault )
  {
    _isDefault = isDefault;
  }

  public Id getThemeTypeId()
  {
    return _themeTypeId;
  }

  public void setThemeTypeId( Id themeTypeId )
  {
    _themeTypeId = themeTypeId;
  }

  public FrameSize getFrameSize()
  {
    return _frameSize;
  }

  public void setFrameSize( FrameSize frameSize )
  {
    _frameSize = frameSize;
  }

  /**
   * @return the icon set, or null when the theme uses the system's
   */
  public IconSet getIconSet()
  {
    return _iconSet;
  }

  public void setIconSet( IconSet iconSet )
  {
    _iconSet = iconSet;
  }

  public TabAlignment getTabAlignment()
  {
    return _tabAlignment;
  }

  public void setTabAlignment( TabAlignment tabAlignment )
  {
    _tabAlignment = tabAlignment;
  }

  public TabStyleValue getTabStyle()
  {
    return _tabStyle;
  }

  public void setTabStyle( TabStyleValue tabStyle )
  {
    _tabStyle = tabStyle;
  }

  public CourseNameUsage getCourseNameUsage()
  {
    return _courseNameUsage;
  }

  public void setCourseNameUsage( CourseNameUsage courseNameUsage )
  {
    _courseNameUsage = courseNameUsage;
  }

  /**
   * @return the web path of the theme folder, e.g. "/themes/as_2012" or "/branding/themes/mytheme"
   */
  public String getBaseLocation()
  {
    // The root depends only on the default flag. For example, extRef "mytheme" on a custom theme
    // gives "/branding/themes/mytheme".
    return ( _isDefault ? "/themes/" : "/branding/themes/" ) + _extRef;
  }

  public String getCssLocation()
  {
    return getBaseLocation() + "/theme.css";
  }

  /**
   * In the same folder as theme.css, e.g. "/themes/as_2012/theme_rtl.css".
   */
  public String getRtlCssLocation()
  {
    return getBaseLocation() + "/theme_rtl.css";
  }
}
