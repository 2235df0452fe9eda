package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.util.StringUtil;

/**
 * A navigation item: one link of the user interface (a menu entry, a control panel entry, a
 * course tool entry), identified by its internal handle and belonging to an application.
 */
public class NavigationItem extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( NavigationItem.class );

  /**
   * Registers every attribute with its default. Strings start null, the item is visible and opens
   * in the same window, and the navigation and component types start at their defaults. The
   * enabled mask starts at 0.
   */
  public NavigationItem()
  {
    _bbAttributes.setString( "InternalHandle", null );
    _bbAttributes.setString( "Application", null );
    _bbAttributes.setString( "Label", null );
    _bbAttributes.setString( "Description", null );
    _bbAttributes.setString( "Href", null );
    _bbAttributes.setString( "Src", null );
    _bbAttributes.setString( "Family", null );
    _bbAttributes.setString( "SubGroup", null );
    _bbAttributes.setString( "EntitlementUid", null );
    _bbAttributes.setString( "ModuleTypeExtRef", null );
    _bbAttributes.setString( "ExtRef", null );
    _bbAttributes.setBoolean( "IsVisible", true );
    _bbAttributes.setBoolean( "LaunchInd", false );
    _bbAttributes.setBbEnum( "NavigationType", NavigationType.DEFAULT );
    _bbAttributes.setBbEnum( "ComponentType", ComponentType.DEFAULT );
    // Each new item is given a Mask object of its own, so new items never start out sharing one.
    _bbAttributes.setObject( "IsEnabledMask", new Mask( 0 ) );
  }

  public String getInternalHandle()
  {
    return _bbAttributes.getSafeString( "InternalHandle" );
  }

  public void setInternalHandle( String value )
  {
    _bbAttributes.setString( "InternalHandle", value );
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

  public String getDescription()
  {
    return _bbAttributes.getSafeString( "Description" );
  }

  public void setDescription( String value )
  {
    _bbAttributes.setString( "Description", value );
  }

  public String getHref()
  {
    return _bbAttributes.getSafeString( "Href" );
  }

  public void setHref( String value )
  {
    _bbAttributes.setString( "Href", value );
  }

  public String getSrc()
  {
    return _bbAttributes.getSafeString( "Src" );
  }

  public void setSrc( String value )
  {
    _bbAttributes.setString( "Src", value );
  }

  public String getFamily()
  {
    return _bbAttributes.getSafeString( "Family" );
  }

  public void setFamily( String value )
  {
    _bbAttributes.setString( "Family", value );
  }

  public String getSubGroup()
  {
    return _bbAttributes.getSafeString( "SubGroup" );
  }

  public void setSubGroup( String value )
  {
    _bbAttributes.setString( "SubGroup", value );
  }

  public String getEntitlementUid()
  {
    return _bbAttributes.getSafeString( "EntitlementUid" );
  }

  public void setEntitlementUid( String value )
  {
    _bbAttributes.setString( "EntitlementUid", value );
  }

  public String getModuleTypeExtRef()
  {
    return _bbAttributes.getSafeString( "ModuleTypeExtRef" );
  }

  public void setModuleTypeExtRef( String value )
  {
    _bbAttributes.setString( "ModuleTypeExtRef", value );
  }

  public String getExtRef()
  {
    return _bbAttributes.getSafeString( "ExtRef" );
  }

  public void setExtRef( String value )
  {
    _bbAttributes.setString( "ExtRef", value );
  }

  public boolean getIsVisible()
  {
    return _bbAttributes.getSafeBoolean( "IsVisible" ).booleanValue();
  }

  public void setIsVisible( boolean value )
  {
    _bbAttributes.setBoolean( "IsVisible", value );
  }

  public boolean getLaunchInd()
  {
    return _bbAttributes.getSafeBoolean( "LaunchInd" ).booleanValue();
  }

  public void setLaunchInd( boolean value )
  {
    _bbAttributes.setBoolean( "LaunchInd", value );
  }

  public NavigationType getNavigationType()
  {
    // The cast holds as long as only NavigationType values are stored under this key, which is all
    // the typed setter accepts.
    return (NavigationType) _bbAttributes.getBbEnum( "NavigationType" );
  }

  public void setNavigationType( NavigationType value )
  {
    _bbAttributes.setBbEnum( "NavigationType", value );
  }

  public ComponentType getComponentType()
  {
    // The cast holds as long as only ComponentType values are stored under this key, which is all
    // the typed setter accepts.
    return (ComponentType) _bbAttributes.getBbEnum( "ComponentType" );
  }

  public void setComponentType( ComponentType value )
  {
    _bbAttributes.setBbEnum( "ComponentType", value );
  }


  public static final class NavigationType extends BbEnum
  {
    private NavigationType( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final NavigationType SYSTEM = new NavigationType( "SYSTEM" );
    public static final NavigationType COURSE = new NavigationType( "COURSE" );
    public static final NavigationType GROUP = new NavigationType( "GROUP" );
    /**
     * The default is SYSTEM, and new items start with it.
     */
    public static final NavigationType DEFAULT = (NavigationType) defineDefault( SYSTEM );

    public static NavigationType[] getValues()
    {
      return (NavigationType[]) getValues( NavigationType.class );
    }

    public static NavigationType fromExternalString( String externalString )
    {
      // Turns stored text back into one of the values above through the BbEnum lookup for this
      // class.
      return (NavigationType) fromExternalString( externalString, NavigationType.class );
    }
  }

  public static final class ComponentType extends BbEnum
  {
    private ComponentType( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final ComponentType NONE = new ComponentType( "NONE" );
    public static final ComponentType MENU_ITEM = new ComponentType( "MENU_ITEM" );
    public static final ComponentType COURSE_ENTRY = new ComponentType( "COURSE_ENTRY" );
    public static final ComponentType ADMIN_ENTRY = new ComponentType( "ADMIN_ENTRY" );
    public static final ComponentType SYSTEM_ENTRY = new ComponentType( "SYSTEM_ENTRY" );
    public static final ComponentType CP_ENTRY = new ComponentType( "CP_ENTRY" );
    public static final ComponentType CHILD = new ComponentType( "CHILD" );
    /**
     * The default is NONE, and new items start with it.
     */
    public static final ComponentType DEFAULT = (ComponentType) defineDefault( NONE );

    public static ComponentType[] getValues()
    {
      return (ComponentType[]) getValues( ComponentType.class );
    }

    public static ComponentType fromExternalString( String externalString )
    {
      // Turns stored text back into one of the values above through the BbEnum lookup for this
      // class.
      return (ComponentType) fromExternalString( externalString, ComponentType.class );
    }
  }
  public Mask getIsEnabledMask()
  {
    return (Mask) _bbAttributes.getObject( "IsEnabledMask" );
  }

  public void setIsEnabledMask( Mask mask )
  {
    _bbAttributes.setObject( "IsEnabledMask", mask );
  }

  /**
   * Returns the same value as getInternalHandle().
   */
  public String getHandle()
  {
    return getInternalHandle();
  }

  /**
   * The label as stored, before any localization of built-in labels.
   */
  public String getPersistentLabel()
  {
    return getLabel();
  }

  /**
   * The description as stored, used as the title of the link.
   */
  public String getPersistentTitle()
  {
    return getDescription();
  }

  /**
   * The internal handle and the application must be set.
   */
  @Override
  public void validate() throws ValidationException
  {
    // Every missing required field is collected before throwing, so one exception reports both the
    // handle and the application.
    ValidationException ve = new ValidationException();
    if ( StringUtil.isEmpty( getInternalHandle() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set", "InternalHandle value must be set." ) );
    }
    if ( StringUtil.isEmpty( getApplication() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set", "Application value must be set." ) );
    }
    // Throws only when at least one warning was added; a valid item returns normally.
    if ( !ve.getWarnings().isEmpty() )
    {
      throw ve;
    }
  }
}
