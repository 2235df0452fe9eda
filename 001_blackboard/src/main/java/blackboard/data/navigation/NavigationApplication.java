package blackboard.data.navigation;

import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.data.course.Course;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.util.StringUtil;

/**
 * A tool (navigation application): its handle, label and icons, the levels it is used at
 * (system, course, organization, group), and whether it is enabled and open to guests and
 * observers at each level. Mask positions: 1 course, 2 organization, 3 system.
 */
public class NavigationApplication extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( NavigationApplication.class );

  public NavigationApplication()
  {
    _bbAttributes.setString( "Application", null );
    _bbAttributes.setString( "Label", null );
    _bbAttributes.setString( "OrgLabel", null );
    _bbAttributes.setString( "Name", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "SmallIcon", null );
    _bbAttributes.setString( "LargeIcon", null );
    _bbAttributes.setString( "TreeIcon", null );
    _bbAttributes.setId( "PlugInId", Id.UNSET_ID );
    _bbAttributes.setId( "ProxyToolId", Id.UNSET_ID );
    _bbAttributes.setId( "BasicLTIPlacementId", Id.UNSET_ID );
    _bbAttributes.setBoolean( "IsSystemTool", false );
    _bbAttributes.setBoolean( "IsCourseTool", false );
    _bbAttributes.setBoolean( "IsOrgTool", false );
    _bbAttributes.setBoolean( "IsGroupTool", false );
    _bbAttributes.setBoolean( "CanAllowGuest", false );
    // Guests start disallowed and observers allowed, so guest statuses start LockedOff and
    // observer statuses follow the observer mask.
    _bbAttributes.setBoolean( "CanAllowObserver", true );
    _bbAttributes.setBoolean( "UseSsl", false );
    _bbAttributes.setString( "ExtRef", null );
    _bbAttributes.setString( "ModuleTypeExtRef", null );
    _bbAttributes.setString( "Family", null );
    _bbAttributes.setBbEnum( "NavigationType", NavigationItem.NavigationType.DEFAULT );
    _bbAttributes.setBbEnum( "ComponentType", NavigationItem.ComponentType.DEFAULT );
    // All masks start at 0: a new tool reports LockedOff for courses and organizations and
    // DefaultOff at system level.
    _bbAttributes.setObject( "IsEnabledMask", new Mask( 0 ) );
    _bbAttributes.setObject( "AllowGuestMask", new Mask( 0 ) );
    _bbAttributes.setObject( "AllowObserverMask", new Mask( 0 ) );
    // These states matter only once the matching IsEnabledMask bit is set; with the bit clear the
    // status is LockedOff whatever the state.
    _bbAttributes.setObject( "CourseEnabledState", EnabledState.DefaultOn );
    _bbAttributes.setObject( "OrgEnabledState", EnabledState.DefaultOn );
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

  public String getOrgLabel()
  {
    return _bbAttributes.getSafeString( "OrgLabel" );
  }

  public void setOrgLabel( String value )
  {
    _bbAttributes.setString( "OrgLabel", value );
  }

  public String getName()
  {
    return _bbAttributes.getSafeString( "Name" );
  }

  public void setName( String value )
  {
    _bbAttributes.setString( "Name", value );
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString( "Description" );
  }

  public void setDescription( String value )
  {
    _bbAttributes.setString( "Description", value );
  }

  public String getSmallIcon()
  {
    return _bbAttributes.getSafeString( "SmallIcon" );
  }

  public void setSmallIcon( String value )
  {
    _bbAttributes.setString( "SmallIcon", value );
  }

  public String getLargeIcon()
  {
    return _bbAttributes.getSafeString( "LargeIcon" );
  }

  public void setLargeIcon( String value )
  {
    _bbAttributes.setString( "LargeIcon", value );
  }

  public String getTreeIcon()
  {
    return _bbAttributes.getSafeString( "TreeIcon" );
  }

  public void setTreeIcon( String value )
  {
    _bbAttributes.setString( "TreeIcon", value );
  }

  public Id getPlugInId()
  {
    return _bbAttributes.getSafeId( "PlugInId" );
  }

  public void setPlugInId( Id value )
  {
    _bbAttributes.setId( "PlugInId", value );
  }

  public Id getProxyToolId()
  {
    return _bbAttributes.getSafeId( "ProxyToolId" );
  }

  public void setProxyToolId( Id value )
  {
    _bbAttributes.setId( "ProxyToolId", value );
  }

  public Id getBasicLTIPlacementId()
  {
    return _bbAttributes.getSafeId( "BasicLTIPlacementId" );
  }

  public void setBasicLTIPlacementId( Id value )
  {
    _bbAttributes.setId( "BasicLTIPlacementId", value );
  }

  public boolean getIsSystemTool()
  {
    return _bbAttributes.getSafeBoolean( "IsSystemTool" ).booleanValue();
  }

  public void setIsSystemTool( boolean value )
  {
    _bbAttributes.setBoolean( "IsSystemTool", value );
  }

  public boolean getIsCourseTool()
  {
    return _bbAttributes.getSafeBoolean( "IsCourseTool" ).booleanValue();
  }

  public void setIsCourseTool( boolean value )
  {
    _bbAttributes.setBoolean( "IsCourseTool", value );
  }

  public boolean getIsOrgTool()
  {
    return _bbAttributes.getSafeBoolean( "IsOrgTool" ).booleanValue();
  }

  public void setIsOrgTool( boolean value )
  {
    _bbAttributes.setBoolean( "IsOrgTool", value );
  }

  public boolean getIsGroupTool()
  {
    return _bbAttributes.getSafeBoolean( "IsGroupTool" ).booleanValue();
  }

  public void setIsGroupTool( boolean value )
  {
    _bbAttributes.setBoolean( "IsGroupTool", value );
  }

  public boolean getCanAllowGuest()
  {
    return _bbAttributes.getSafeBoolean( "CanAllowGuest" ).booleanValue();
  }

  public void setCanAllowGuest( boolean value )
  {
    _bbAttributes.setBoolean( "CanAllowGuest", value );
  }

  public boolean getCanAllowObserver()
  {
    return _bbAttributes.getSafeBoolean( "CanAllowObserver" ).booleanValue();
  }

  public void setCanAllowObserver( boolean value )
  {
    _bbAttributes.setBoolean( "CanAllowObserver", value );
  }

  public boolean getUseSsl()
  {
    return _bbAttributes.getSafeBoolean( "UseSsl" ).booleanValue();
  }

  public void setUseSsl( boolean value )
  {
    _bbAttributes.setBoolean( "UseSsl", value );
  }

  public String getExtRef()
  {
    return _bbAttributes.getSafeString( "ExtRef" );
  }

  public void setExtRef( String value )
  {
    _bbAttributes.setString( "ExtRef", value );
  }

  public String getModuleTypeExtRef()
  {
    return _bbAttributes.getSafeString( "ModuleTypeExtRef" );
  }

  public void setModuleTypeExtRef( String value )
  {
    _bbAttributes.setString( "ModuleTypeExtRef", value );
  }

  public String getFamily()
  {
    return _bbAttributes.getSafeString( "Family" );
  }

  public void setFamily( String value )
  {
    _bbAttributes.setString( "Family", value );
  }

  public NavigationItem.NavigationType getNavigationType()
  {
    return (NavigationItem.NavigationType) _bbAttributes.getBbEnum( "NavigationType" );
  }

  public void setNavigationType( NavigationItem.NavigationType value )
  {
    _bbAttributes.setBbEnum( "NavigationType", value );
  }

  public NavigationItem.ComponentType getComponentType()
  {
    return (NavigationItem.ComponentType) _bbAttributes.getBbEnum( "ComponentType" );
  }

  public void setComponentType( NavigationItem.ComponentType value )
  {
    _bbAttributes.setBbEnum( "ComponentType", value );
  }

  /**
   * These are the mask positions for each level. For example, an enabled mask of 5 (binary 101)
   * enables course and system but not organization.
   */
  private static final int COURSE_POS = 1;
  private static final int ORG_POS = 2;
  private static final int SYSTEM_POS = 3;

  /**
   * The default availability of a tool in new courses and organizations.
   */
  @EnumValueMapping(values = { "Y", "D", "N", "O" })
  public enum EnabledState
  {
    // The constants and the annotation's codes pair by position: LockedOn Y, DefaultOn D,
    // LockedOff N, DefaultOff O; keep both lists in the same order.
    LockedOn, DefaultOn, LockedOff, DefaultOff;

    public ToolSettings.Availability toAvailability()
    {
      // Converts by constant name, so ToolSettings.Availability must keep these four names; a
      // missing one makes valueOf throw IllegalArgumentException.
      return ToolSettings.Availability.valueOf( name() );
    }
  }

  /**
   * The levels a tool is used at, as declared by a plug-in.
   */
  public enum Type
  {
    COURSE, COURSE_ONLY, SYSTEM, SHARED
  }

  /**
   * Sets the tool flags for the given kind: COURSE is a course and organization tool,
   * COURSE_ONLY a course tool, SYSTEM a system tool, SHARED all of these.
   */
  public void setType( Type type )
  {
    // Overwrites all three flags and leaves IsGroupTool unchanged. For example, COURSE_ONLY sets
    // course true and organization and system false.
    setIsSystemTool( type == Type.SYSTEM || type == Type.SHARED );
    // Every type except SYSTEM makes it a course tool, SHARED included.
    setIsCourseTool( type != Type.SYSTEM );
    setIsOrgTool( type == Type.COURSE || type == Type.SHARED );
  }

  public String getHandle()
  {
    // Same value as getInternalHandle: both return the Application attribute.
    return getApplication();
  }

  /**
   * The label for the given service level: organizations (COMMUNITY) use the organization label
   * when one is set.
   */
  public String getLabel( Course.ServiceLevel serviceLevel )
  {
    String orgLabel = getOrgLabel();
    // Any other service level, or an empty or null organization label, falls back to the plain
    // label.
    if ( serviceLevel == Course.ServiceLevel.COMMUNITY && orgLabel != null && orgLabel.length() > 0 )
    {
      return orgLabel;
    }
    return getLabel();
  }

  public String getInternalHandle()
  {
    return getApplication();
  }

  public String getPersistentLabel()
  {
    // Always the plain label, regardless of service level; getLabel(ServiceLevel) gives the
    // organization form.
    return getLabel();
  }

  public String getPersistentTitle()
  {
    // The persistent title is the description, not the name.
    return getDescription();
  }

  public Mask getIsEnabledMask()
  {
    return (Mask) _bbAttributes.getObject( "IsEnabledMask" );
  }

  public void setIsEnabledMask( Mask mask )
  {
    _bbAttributes.setObject( "IsEnabledMask", mask );
  }

  public Mask getAllowGuestMask()
  {
    return (Mask) _bbAttributes.getObject( "AllowGuestMask" );
  }

  public void setAllowGuestMask( Mask mask )
  {
    _bbAttributes.setObject( "AllowGuestMask", mask );
  }

  public Mask getAllowObserverMask()
  {
    return (Mask) _bbAttributes.getObject( "AllowObserverMask" );
  }

  public void setAllowObserverMask( Mask mask )
  {
    _bbAttributes.setObject( "AllowObserverMask", mask );
  }

  public EnabledState getCourseEnabledState()
  {
    return (EnabledState) _bbAttributes.getObject( "CourseEnabledState" );
  }

  public void setCourseEnabledState( EnabledState state )
  {
    _bbAttributes.setObject( "CourseEnabledState", state );
  }

  public EnabledState getOrgEnabledState()
  {
    return (EnabledState) _bbAttributes.getObject( "OrgEnabledState" );
  }

  public void setOrgEnabledState( EnabledState state )
  {
    _bbAttributes.setObject( "OrgEnabledState", state );
  }

  public ToolSettings.Availability getSystemEnabledStatus()
  {
    // System enablement always applies, so this is DefaultOn or DefaultOff, never LockedOff.
    return maskStatus( getIsEnabledMask(), SYSTEM_POS, true );
  }

  /**
   * The course availability: locked off when the tool is disabled for courses, else the course
   * enabled state.
   */
  public ToolSettings.Availability getCourseEnabledStatus()
  {
    // The course bit gates the state: with it clear the result is LockedOff even if
    // CourseEnabledState is LockedOn.
    if ( !getIsEnabledMask().getValue( COURSE_POS ) )
    {
      return ToolSettings.Availability.LockedOff;
    }
    return getCourseEnabledState().toAvailability();
  }

  public ToolSettings.Availability getOrgEnabledStatus()
  {
    // Same gate as for courses, using the organization bit and OrgEnabledState.
    if ( !getIsEnabledMask().getValue( ORG_POS ) )
    {
      return ToolSettings.Availability.LockedOff;
    }
    return getOrgEnabledState().toAvailability();
  }

  public ToolSettings.Availability getSystemGuestAccessEnabledStatus()
  {
    // Guest statuses at every level are LockedOff while CanAllowGuest is false; the mask bit only
    // chooses between DefaultOn and DefaultOff.
    return maskStatus( getAllowGuestMask(), SYSTEM_POS, getCanAllowGuest() );
  }

  public ToolSettings.Availability getCourseGuestAccessEnabledStatus()
  {
    return maskStatus( getAllowGuestMask(), COURSE_POS, getCanAllowGuest() );
  }

  public ToolSettings.Availability getOrgGuestAccessEnabledStatus()
  {
    return maskStatus( getAllowGuestMask(), ORG_POS, getCanAllowGuest() );
  }

  public ToolSettings.Availability getSystemObserverAccessEnabledStatus()
  {
    // Observer statuses follow the same rule with CanAllowObserver and the observer mask.
    return maskStatus( getAllowObserverMask(), SYSTEM_POS, getCanAllowObserver() );
  }

  public ToolSettings.Availability getCourseObserverAccessEnabledStatus()
  {
    return maskStatus( getAllowObserverMask(), COURSE_POS, getCanAllowObserver() );
  }

  public ToolSettings.Availability getOrgObserverAccessEnabledStatus()
  {
    return maskStatus( getAllowObserverMask(), ORG_POS, getCanAllowObserver() );
  }

  /**
   * Locked off when the setting does not apply, else default on or off by the mask flag.
   */
  private static ToolSettings.Availability maskStatus( Mask mask, int position, boolean applies )
  {
    // Never returns LockedOn. A null mask counts as every flag off, giving DefaultOff.
    if ( !applies )
    {
      return ToolSettings.Availability.LockedOff;
    }
    return ( mask != null && mask.getValue( position ) ) ? ToolSettings.Availability.DefaultOn
                                                        : ToolSettings.Availability.DefaultOff;
  }

  /**
   * The application handle must be set.
   */
  @Override
  public void validate() throws ValidationException
  {
    // Only the handle is checked; a handle that StringUtil.isEmpty rejects fails validation, while
    // every other field may stay unset.
    if ( StringUtil.isEmpty( getApplication() ) )
    {
      ValidationException ve = new ValidationException();
      // The exception carries this single warning and is thrown at once.
      ve.addWarning( new ValidationWarning( "Required field not set", "Application value must be set." ) );
      throw ve;
    }
  }
}
