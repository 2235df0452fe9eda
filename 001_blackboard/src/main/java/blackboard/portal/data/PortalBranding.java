package blackboard.portal.data;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.portal.persist.PortalBrandingDbPersister;
import java.util.Calendar;

/**
 * A brand of the portal: its name, gateway page, theme and color palette, and how course names are shown.
 */
public class PortalBranding extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( PortalBranding.class );

  /**
   * Four ways to label a course: id only, name only, name then id, or id then name.
   */
  public static final class CourseNameUsageType extends BbEnum
  {
    private static final long serialVersionUID = 1L;
    public static final CourseNameUsageType COURSEID = new CourseNameUsageType( "COURSEID" );
    public static final CourseNameUsageType COURSENAME = new CourseNameUsageType( "COURSENAME" );
    public static final CourseNameUsageType COURSENAMEANDID = new CourseNameUsageType( "COURSENAMEANDID" );
    public static final CourseNameUsageType COURSEIDANDNAME = new CourseNameUsageType( "COURSEIDANDNAME" );
    /**
     * COURSEID is the default. The constructor stores it, so a new branding starts with that
     * usage.
     */
    public static final CourseNameUsageType DEFAULT = (CourseNameUsageType) defineDefault( COURSEID );

    private CourseNameUsageType( String name )
    {
      super( name );
    }

    public static CourseNameUsageType[] getValues()
    {
      return (CourseNameUsageType[]) BbEnum.getValues( CourseNameUsageType.class );
    }

    /**
     * Declared to throw IllegalArgumentException when the string names no CourseNameUsageType.
     */
    public static CourseNameUsageType fromExternalString( String s ) throws IllegalArgumentException
    {
      return (CourseNameUsageType) BbEnum.fromExternalString( s, CourseNameUsageType.class );
    }
  }

  public PortalBranding()
  {
    _bbAttributes.setString( "Name", "" );
    _bbAttributes.setString( "GatewaySrc", "" );
    // A new branding is not the default one until setIsDefault( true ) is called.
    _bbAttributes.setBoolean( "IsDefault", false );
    // PDERoleId, ThemeId and ColorPaletteId all start as Id.UNSET_ID rather than null.
    _bbAttributes.setId( "PDERoleId", Id.UNSET_ID );
    _bbAttributes.setId( "ThemeId", Id.UNSET_ID );
    _bbAttributes.setId( "ColorPaletteId", Id.UNSET_ID );
    _bbAttributes.setBbEnum( "CourseNameUsage", CourseNameUsageType.DEFAULT );
    // LastUpdated starts null and is read with getCalendar rather than a safe getter. Callers of
    // getLastUpdated must allow for null until a value is set.
    _bbAttributes.setCalendar( "LastUpdated", null );
  }

  public String getName()
  {
    return _bbAttributes.getSafeString( "Name" );
  }

  public void setName( String value )
  {
    _bbAttributes.setString( "Name", value );
  }

  public String getGatewaySrc()
  {
    return _bbAttributes.getSafeString( "GatewaySrc" );
  }

  public void setGatewaySrc( String value )
  {
    _bbAttributes.setString( "GatewaySrc", value );
  }

  public boolean isDefault()
  {
    return _bbAttributes.getSafeBoolean( "IsDefault" ).booleanValue();
  }

  public void setIsDefault( boolean value )
  {
    _bbAttributes.setBoolean( "IsDefault", value );
  }

  public Id getPDERoleId()
  {
    return _bbAttributes.getSafeId( "PDERoleId" );
  }

  public void setPDERoleId( Id value )
  {
    _bbAttributes.setId( "PDERoleId", value );
  }

  public Id getThemeId()
  {
    return _bbAttributes.getSafeId( "ThemeId" );
  }

  public void setThemeId( Id value )
  {
    _bbAttributes.setId( "ThemeId", value );
  }

  public Id getColorPaletteId()
  {
    return _bbAttributes.getSafeId( "ColorPaletteId" );
  }

  public void setColorPaletteId( Id value )
  {
    _bbAttributes.setId( "ColorPaletteId", value );
  }

  public CourseNameUsageType getCourseNameUsage()
  {
    // Read with getBbEnum. The constructor's DEFAULT keeps a new branding's usage set.
    return (CourseNameUsageType) _bbAttributes.getBbEnum( "CourseNameUsage" );
  }

  public void setCourseNameUsage( CourseNameUsageType value )
  {
    _bbAttributes.setBbEnum( "CourseNameUsage", value );
  }

  public Calendar getLastUpdated()
  {
    return _bbAttributes.getCalendar( "LastUpdated" );
  }

  public void setLastUpdated( Calendar value )
  {
    _bbAttributes.setCalendar( "LastUpdated", value );
  }

  /**
   * Saves this branding with the default persister.
   */
  public void persist() throws ValidationException, PersistenceException
  {
    // Takes no Connection. To save on a caller's connection, use the persister's two-argument
    // persist instead.
    PortalBrandingDbPersister.Default.getInstance().persist( this );
  }
}
