package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.Calendar;

/**
 * A design template: the default settings (navigation style, colours, enrollment, duration,
 * limits) applied to a new course or organization.
 */
public class DesignTemplate extends BbObject
{
  private static final long serialVersionUID = 1L;

  /**
   * DATA_TYPE ties this class to its persistence type; each data class here declares its own.
   */
  public static final DataType DATA_TYPE = new DataType( DesignTemplate.class );

  public DesignTemplate()
  {
    // Every attribute starts with a default here: ids unset, strings and dates unset, numbers 0,
    // and each enum at its type's DEFAULT constant.
    _bbAttributes.setId( "ButtonStyleId", Id.UNSET_ID );
    _bbAttributes.setString( "TemplateName", null );
    _bbAttributes.setString( "TemplateUid", null );
    _bbAttributes.setString( "PropertyType", null );
    _bbAttributes.setString( "TemplateDescription", null );
    // These DEFAULT values give INSTRUCTOR_LED enrollment, CONTINUOUS duration, INSTRUCTOR_LED
    // pace, TEXT_ICON_ONLY view, TEXT navigation and LINKS_AND_COURSEFILES copying.
    _bbAttributes.setBbEnum( "EnrollmentType", Enrollment.DEFAULT );
    _bbAttributes.setBbEnum( "DurationType", Duration.DEFAULT );
    _bbAttributes.setBbEnum( "PaceType", Pace.DEFAULT );
    // The three limits start at 0, and their getters return that 0 rather than an unset value.
    _bbAttributes.setLong( "AbsoluteLimit", 0L );
    _bbAttributes.setLong( "SoftLimit", 0L );
    _bbAttributes.setLong( "UploadLimit", 0L );
    _bbAttributes.setCalendar( "StartDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
    _bbAttributes.setCalendar( "EnrollmentStartDate", null );
    _bbAttributes.setCalendar( "EnrollmentEndDate", null );
    _bbAttributes.setInteger( "NumDaysOfUse", 0 );
    _bbAttributes.setInteger( "MaxContentAreas", 0 );
    _bbAttributes.setInteger( "MaxTocAreas", 0 );
    _bbAttributes.setFloat( "Fee", 0f );
    _bbAttributes.setString( "EnrollmentAccessCode", null );
    _bbAttributes.setString( "Locale", null );
    _bbAttributes.setBoolean( "IsLocaleEnforced", false );
    _bbAttributes.setBbEnum( "DefaultContentView", ContentView.DEFAULT );
    _bbAttributes.setBbEnum( "NavStyle", NavStyle.DEFAULT );
    _bbAttributes.setString( "NavColorFg", null );
    _bbAttributes.setString( "NavColorBg", null );
    // Only IsNavCollapsible, ShowInCatalog and IsAvailable start true; every other flag starts
    // false, so guests, observers and links start turned off.
    _bbAttributes.setBoolean( "IsNavCollapsible", true );
    _bbAttributes.setBoolean( "AllowGuests", false );
    _bbAttributes.setBoolean( "ShowInCatalog", true );
    _bbAttributes.setBoolean( "IsLockedOut", false );
    _bbAttributes.setBoolean( "HasDescriptionPage", false );
    _bbAttributes.setBoolean( "IsAvailable", true );
    _bbAttributes.setBoolean( "AllowObservers", false );
    _bbAttributes.setBbEnum( "DefaultFCopyOption", CopyOption.DEFAULT );
    _bbAttributes.setBoolean( "DefaultFArchiveOption", false );
    _bbAttributes.setBoolean( "AllowExternalLinks", false );
    _bbAttributes.setBoolean( "AllowInternalLinks", false );
  }

  public Id getButtonStyleId()
  {
    // Id, string and number getters use the getSafe accessors; the enum and date getters below
    // read the attribute directly.
    return _bbAttributes.getSafeId( "ButtonStyleId" );
  }

  public void setButtonStyleId( Id value )
  {
    _bbAttributes.setId( "ButtonStyleId", value );
  }

  public String getTemplateName()
  {
    return _bbAttributes.getSafeString( "TemplateName" );
  }

  public void setTemplateName( String value )
  {
    _bbAttributes.setString( "TemplateName", value );
  }

  public String getTemplateUid()
  {
    return _bbAttributes.getSafeString( "TemplateUid" );
  }

  public void setTemplateUid( String value )
  {
    _bbAttributes.setString( "TemplateUid", value );
  }

  public String getPropertyType()
  {
    return _bbAttributes.getSafeString( "PropertyType" );
  }

  public void setPropertyType( String value )
  {
    _bbAttributes.setString( "PropertyType", value );
  }

  public String getTemplateDescription()
  {
    return _bbAttributes.getSafeString( "TemplateDescription" );
  }

  public void setTemplateDescription( String value )
  {
    _bbAttributes.setString( "TemplateDescription", value );
  }

  public Enrollment getEnrollmentType()
  {
    // Reads the attribute without a getSafe accessor; a new template gives Enrollment.DEFAULT.
    return (Enrollment) _bbAttributes.getBbEnum( "EnrollmentType" );
  }

  public void setEnrollmentType( Enrollment value )
  {
    _bbAttributes.setBbEnum( "EnrollmentType", value );
  }

  public Duration getDurationType()
  {
    return (Duration) _bbAttributes.getBbEnum( "DurationType" );
  }

  public void setDurationType( Duration value )
  {
    _bbAttributes.setBbEnum( "DurationType", value );
  }

  public Pace getPaceType()
  {
    return (Pace) _bbAttributes.getBbEnum( "PaceType" );
  }

  public void setPaceType( Pace value )
  {
    _bbAttributes.setBbEnum( "PaceType", value );
  }

  public long getAbsoluteLimit()
  {
    // The stored Long is unboxed, so callers get a primitive; a new template gives 0.
    return _bbAttributes.getSafeLong( "AbsoluteLimit" ).longValue();
  }

  public void setAbsoluteLimit( long value )
  {
    _bbAttributes.setLong( "AbsoluteLimit", value );
  }

  public long getSoftLimit()
  {
    return _bbAttributes.getSafeLong( "SoftLimit" ).longValue();
  }

  public void setSoftLimit( long value )
  {
    _bbAttributes.setLong( "SoftLimit", value );
  }

  public long getUploadLimit()
  {
    return _bbAttributes.getSafeLong( "UploadLimit" ).longValue();
  }

  public void setUploadLimit( long value )
  {
    _bbAttributes.setLong( "UploadLimit", value );
  }

  public Calendar getStartDate()
  {
    // Dates start unset in the constructor, so a new template has no start date until one is set.
    return _bbAttributes.getCalendar( "StartDate" );
  }

  public void setStartDate( Calendar value )
  {
    _bbAttributes.setCalendar( "StartDate", value );
  }

  public Calendar getEndDate()
  {
    return _bbAttributes.getCalendar( "EndDate" );
  }

  public void setEndDate( Calendar value )
  {
    _bbAttributes.setCalendar( "EndDate", value );
  }

  public Calendar getEnrollmentStartDate()
  {
    return _bbAttributes.getCalendar( "EnrollmentStartDate" );
  }

  public void setEnrollmentStartDate( Calendar value )
  {
    _bbAttributes.setCalendar( "EnrollmentStartDate", value );
  }

  public Calendar getEnrollmentEndDate()
  {
    return _bbAttributes.getCalendar( "EnrollmentEndDate" );
  }

  public void setEnrollmentEndDate( Calendar value )
  {
    _bbAttributes.setCalendar( "EnrollmentEndDate", value );
  }

  public int getNumDaysOfUse()
  {
    return _bbAttributes.getSafeInteger( "NumDaysOfUse" ).intValue();
  }

  public void setNumDaysOfUse( int value )
  {
    _bbAttributes.setInteger( "NumDaysOfUse", value );
  }

  public int getMaxContentAreas()
  {
    return _bbAttributes.getSafeInteger( "MaxContentAreas" ).intValue();
  }

  public void setMaxContentAreas( int value )
  {
    _bbAttributes.setInteger( "MaxContentAreas", value );
  }

  public int getMaxTocAreas()
  {
    return _bbAttributes.getSafeInteger( "MaxTocAreas" ).intValue();
  }

  public void setMaxTocAreas( int value )
  {
    _bbAttributes.setInteger( "MaxTocAreas", value );
  }

  /**
   * Fee is a float, so amounts with cents may not be exact; for example, 0.1f is not exactly one
   * tenth.
   */
  public float getFee()
  {
    return _bbAttributes.getSafeFloat( "Fee" ).floatValue();
  }

  public void setFee( float value )
  {
    _bbAttributes.setFloat( "Fee", value );
  }

  public String getEnrollmentAccessCode()
  {
    return _bbAttributes.getSafeString( "EnrollmentAccessCode" );
  }

  public void setEnrollmentAccessCode( String value )
  {
    _bbAttributes.setString( "EnrollmentAccessCode", value );
  }

  public String getLocale()
  {
    return _bbAttributes.getSafeString( "Locale" );
  }

  public void setLocale( String value )
  {
    _bbAttributes.setString( "Locale", value );
  }

  public boolean getIsLocaleEnforced()
  {
    return _bbAttributes.getSafeBoolean( "IsLocaleEnforced" ).booleanValue();
  }

  public void setIsLocaleEnforced( boolean value )
  {
    _bbAttributes.setBoolean( "IsLocaleEnforced", value );
  }

  public ContentView getDefaultContentView()
  {
    return (ContentView) _bbAttributes.getBbEnum( "DefaultContentView" );
  }

  public void setDefaultContentView( ContentView value )
  {
    _bbAttributes.setBbEnum( "DefaultContentView", value );
  }

  public NavStyle getNavStyle()
  {
    return (NavStyle) _bbAttributes.getBbEnum( "NavStyle" );
  }

  public void setNavStyle( NavStyle value )
  {
    _bbAttributes.setBbEnum( "NavStyle", value );
  }

  public String getNavColorFg()
  {
    return _bbAttributes.getSafeString( "NavColorFg" );
  }

  public void setNavColorFg( String value )
  {
    _bbAttributes.setString( "NavColorFg", value );
  }

  public String getNavColorBg()
  {
    return _bbAttributes.getSafeString( "NavColorBg" );
  }

  public void setNavColorBg( String value )
  {
    _bbAttributes.setString( "NavColorBg", value );
  }

  public boolean getIsNavCollapsible()
  {
    return _bbAttributes.getSafeBoolean( "IsNavCollapsible" ).booleanValue();
  }

  public void setIsNavCollapsible( boolean value )
  {
    _bbAttributes.setBoolean( "IsNavCollapsible", value );
  }

  public boolean getAllowGuests()
  {
    return _bbAttributes.getSafeBoolean( "AllowGuests" ).booleanValue();
  }

  public void setAllowGuests( boolean value )
  {
    _bbAttributes.setBoolean( "AllowGuests", value );
  }

  public boolean getShowInCatalog()
  {
    return _bbAttributes.getSafeBoolean( "ShowInCatalog" ).booleanValue();
  }

  public void setShowInCatalog( boolean value )
  {
    _bbAttributes.setBoolean( "ShowInCatalog", value );
  }

  public boolean getIsLockedOut()
  {
    return _bbAttributes.getSafeBoolean( "IsLockedOut" ).booleanValue();
  }

  public void setIsLockedOut( boolean value )
  {
    _bbAttributes.setBoolean( "IsLockedOut", value );
  }

  public boolean getHasDescriptionPage()
  {
    return _bbAttributes.getSafeBoolean( "HasDescriptionPage" ).booleanValue();
  }

  public void setHasDescriptionPage( boolean value )
  {
    _bbAttributes.setBoolean( "HasDescriptionPage", value );
  }

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" ).booleanValue();
  }

  public void setIsAvailable( boolean value )
  {
    _bbAttributes.setBoolean( "IsAvailable", value );
  }

  public boolean getAllowObservers()
  {
    return _bbAttributes.getSafeBoolean( "AllowObservers" ).booleanValue();
  }

  public void setAllowObservers( boolean value )
  {
    _bbAttributes.setBoolean( "AllowObservers", value );
  }

  public CopyOption getDefaultFCopyOption()
  {
    return (CopyOption) _bbAttributes.getBbEnum( "DefaultFCopyOption" );
  }

  public void setDefaultFCopyOption( CopyOption value )
  {
    _bbAttributes.setBbEnum( "DefaultFCopyOption", value );
  }

  public boolean getDefaultFArchiveOption()
  {
    return _bbAttributes.getSafeBoolean( "DefaultFArchiveOption" ).booleanValue();
  }

  public void setDefaultFArchiveOption( boolean value )
  {
    _bbAttributes.setBoolean( "DefaultFArchiveOption", value );
  }

  public boolean getAllowExternalLinks()
  {
    return _bbAttributes.getSafeBoolean( "AllowExternalLinks" ).booleanValue();
  }

  public void setAllowExternalLinks( boolean value )
  {
    _bbAttributes.setBoolean( "AllowExternalLinks", value );
  }

  public boolean getAllowInternalLinks()
  {
    return _bbAttributes.getSafeBoolean( "AllowInternalLinks" ).booleanValue();
  }

  public void setAllowInternalLinks( boolean value )
  {
    _bbAttributes.setBoolean( "AllowInternalLinks", value );
  }


  /**
   * The private constructor limits instances to the constants declared here; the same holds for
   * the other nested BbEnum types.
   */
  public static final class Enrollment extends BbEnum
  {
    private Enrollment( String enumFieldName )
    {
      // Each constant passes its own field name; for example, SELF_ENROLLMENT passes
      // "SELF_ENROLLMENT".
      super( enumFieldName );
    }

    public static final Enrollment INSTRUCTOR_LED = new Enrollment( "INSTRUCTOR_LED" );
    public static final Enrollment SELF_ENROLLMENT = new Enrollment( "SELF_ENROLLMENT" );
    public static final Enrollment EMAIL_ENROLLMENT = new Enrollment( "EMAIL_ENROLLMENT" );
    /**
     * DEFAULT must stay below the constant it names: static fields initialize in source order, so
     * moving it up would pass null to defineDefault.
     */
    public static final Enrollment DEFAULT = (Enrollment) defineDefault( INSTRUCTOR_LED );

    public static Enrollment[] getValues()
    {
      // The cast succeeds only if BbEnum builds an array of Enrollment itself; the same pattern
      // repeats in every nested enum below.
      return (Enrollment[]) getValues( Enrollment.class );
    }

    public static Enrollment fromExternalString( String externalString )
    {
      return (Enrollment) fromExternalString( externalString, Enrollment.class );
    }
  }

  public static final class Duration extends BbEnum
  {
    private Duration( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final Duration CONTINUOUS = new Duration( "CONTINUOUS" );
    public static final Duration DATE_RANGE = new Duration( "DATE_RANGE" );
    public static final Duration FIXED_NUM_DAYS = new Duration( "FIXED_NUM_DAYS" );
    /**
     * Same ordering rule as Enrollment.DEFAULT: DEFAULT must follow CONTINUOUS.
     */
    public static final Duration DEFAULT = (Duration) defineDefault( CONTINUOUS );

    public static Duration[] getValues()
    {
      return (Duration[]) getValues( Duration.class );
    }

    public static Duration fromExternalString( String externalString )
    {
      return (Duration) fromExternalString( externalString, Duration.class );
    }
  }

  public static final class Pace extends BbEnum
  {
    private Pace( String enumFieldName )
    {
      super( enumFieldName );
    }

    /**
     * Pace.INSTRUCTOR_LED and Enrollment.INSTRUCTOR_LED share a name but are different types and
     * never interchangeable.
     */
    public static final Pace INSTRUCTOR_LED = new Pace( "INSTRUCTOR_LED" );
    public static final Pace SELF_PACED = new Pace( "SELF_PACED" );
    public static final Pace DEFAULT = (Pace) defineDefault( INSTRUCTOR_LED );

    public static Pace[] getValues()
    {
      return (Pace[]) getValues( Pace.class );
    }

    public static Pace fromExternalString( String externalString )
    {
      return (Pace) fromExternalString( externalString, Pace.class );
    }
  }

  public static final class ContentView extends BbEnum
  {
    private ContentView( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final ContentView ICON_ONLY = new ContentView( "ICON_ONLY" );
    public static final ContentView TEXT_ONLY = new ContentView( "TEXT_ONLY" );
    public static final ContentView TEXT_ICON_ONLY = new ContentView( "TEXT_ICON_ONLY" );
    public static final ContentView DEFAULT = (ContentView) defineDefault( TEXT_ICON_ONLY );

    public static ContentView[] getValues()
    {
      return (ContentView[]) getValues( ContentView.class );
    }

    public static ContentView fromExternalString( String externalString )
    {
      return (ContentView) fromExternalString( externalString, ContentView.class );
    }
  }

  public static final class NavStyle extends BbEnum
  {
    private NavStyle( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final NavStyle BUTTON = new NavStyle( "BUTTON" );
    public static final NavStyle TEXT = new NavStyle( "TEXT" );
    /**
     * The default style is TEXT, and a new template's ButtonStyleId starts unset alongside it.
     */
    public static final NavStyle DEFAULT = (NavStyle) defineDefault( TEXT );

    public static NavStyle[] getValues()
    {
      return (NavStyle[]) getValues( NavStyle.class );
    }

    public static NavStyle fromExternalString( String externalString )
    {
      return (NavStyle) fromExternalString( externalString, NavStyle.class );
    }
  }

  public static final class CopyOption extends BbEnum
  {
    private CopyOption( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final CopyOption LINKS_ONLY = new CopyOption( "LINKS_ONLY" );
    public static final CopyOption LINKS_AND_COURSEFILES = new CopyOption( "LINKS_AND_COURSEFILES" );
    public static final CopyOption LINKS_AND_REGISTERED = new CopyOption( "LINKS_AND_REGISTERED" );
    /**
     * The default copy option is LINKS_AND_COURSEFILES, not the first constant declared.
     */
    public static final CopyOption DEFAULT = (CopyOption) defineDefault( LINKS_AND_COURSEFILES );

    public static CopyOption[] getValues()
    {
      return (CopyOption[]) getValues( CopyOption.class );
    }

    public static CopyOption fromExternalString( String externalString )
    {
      return (CopyOption) fromExternalString( externalString, CopyOption.class );
    }
  }

  /**
   * The uids of the built-in default templates for courses and for organizations.
   */
  public enum TemplateUid
  {
    /**
     * Each constant carries the stored uid string, which differs in case from the constant name.
     */
    COURSE_DEFAULT( "course_default" ), ORGANIZATION_DEFAULT( "organization_default" );

    private final String _templateUid;

    private TemplateUid( String templateUid )
    {
      _templateUid = templateUid;
    }

    public String getTemplateUid()
    {
      return _templateUid;
    }

    @Override
    public String toString()
    {
      // Returns the uid, not the constant name: "" + COURSE_DEFAULT gives "course_default", while
      // name() still gives "COURSE_DEFAULT" and valueOf needs the latter.
      return _templateUid;
    }
  }
}
