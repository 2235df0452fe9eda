package blackboard.data.navigation;

import blackboard.base.BbEnum;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One entry of a course menu: a link to a content area, a tool, a URL, a divider or a
 * sub-header.
 */
public class CourseToc extends BbObject implements blackboard.data.Positionable
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( CourseToc.class );

  public CourseToc()
  {
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "ContentId", Id.UNSET_ID );
    _bbAttributes.setString( "Label", null );
    _bbAttributes.setString( "InternalHandle", null );
    _bbAttributes.setString( "Url", null );
    // New entries start with the CONTENT target, through Target.DEFAULT.
    _bbAttributes.setBbEnum( "TargetType", Target.DEFAULT );
    _bbAttributes.setBoolean( "IsEnabled", true );
    _bbAttributes.setBoolean( "IsEntryPoint", false );
    _bbAttributes.setBoolean( "LaunchInNewWindow", false );
    // Unlike the course tool settings, a menu entry starts open to guests and observers.
    _bbAttributes.setBoolean( "AllowGuests", true );
    _bbAttributes.setBoolean( "AllowObservers", true );
    _bbAttributes.setBoolean( "ContentEmpty", false );
    // -1 marks the entry as not positioned; getPosition maps any stored value below 1 to -1 as
    // well.
    _bbAttributes.setInteger( "Position", -1 );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public Id getContentId()
  {
    return _bbAttributes.getSafeId( "ContentId" );
  }

  public void setContentId( Id value )
  {
    _bbAttributes.setId( "ContentId", value );
  }

  public String getLabel()
  {
    return _bbAttributes.getSafeString( "Label" );
  }

  public void setLabel( String value )
  {
    _bbAttributes.setString( "Label", value );
  }

  public String getInternalHandle()
  {
    return _bbAttributes.getSafeString( "InternalHandle" );
  }

  public void setInternalHandle( String value )
  {
    _bbAttributes.setString( "InternalHandle", value );
  }

  public String getUrl()
  {
    return _bbAttributes.getSafeString( "Url" );
  }

  public void setUrl( String value )
  {
    _bbAttributes.setString( "Url", value );
  }

  public Target getTargetType()
  {
    return (Target) _bbAttributes.getBbEnum( "TargetType" );
  }

  public void setTargetType( Target value )
  {
    _bbAttributes.setBbEnum( "TargetType", value );
  }

  public boolean getIsEnabled()
  {
    return _bbAttributes.getSafeBoolean( "IsEnabled" ).booleanValue();
  }

  public void setIsEnabled( boolean value )
  {
    _bbAttributes.setBoolean( "IsEnabled", value );
  }

  public boolean getIsEntryPoint()
  {
    return _bbAttributes.getSafeBoolean( "IsEntryPoint" ).booleanValue();
  }

  public void setIsEntryPoint( boolean value )
  {
    _bbAttributes.setBoolean( "IsEntryPoint", value );
  }

  public boolean getLaunchInNewWindow()
  {
    return _bbAttributes.getSafeBoolean( "LaunchInNewWindow" ).booleanValue();
  }

  public void setLaunchInNewWindow( boolean value )
  {
    _bbAttributes.setBoolean( "LaunchInNewWindow", value );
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

  public boolean getContentEmpty()
  {
    return _bbAttributes.getSafeBoolean( "ContentEmpty" ).booleanValue();
  }

  public void setContentEmpty( boolean value )
  {
    _bbAttributes.setBoolean( "ContentEmpty", value );
  }


  public static final class Target extends BbEnum
  {
    private Target( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final Target APPLICATION = new Target( "APPLICATION" );
    public static final Target CONTENT = new Target( "CONTENT" );
    public static final Target CONTENT_ITEM = new Target( "CONTENT_ITEM" );
    public static final Target DIVIDER = new Target( "DIVIDER" );
    public static final Target LINK = new Target( "LINK" );
    public static final Target MODULE = new Target( "MODULE" );
    public static final Target STAFF_INFO = new Target( "STAFF_INFO" );
    public static final Target SUBHEADER = new Target( "SUBHEADER" );
    public static final Target URL = new Target( "URL" );
    /**
     * Static fields initialize in textual order, so this must stay after CONTENT; placed above, it
     * would be given null.
     */
    public static final Target DEFAULT = (Target) defineDefault( CONTENT );

    public static Target[] getValues()
    {
      return (Target[]) getValues( Target.class );
    }

    public static Target fromExternalString( String externalString )
    {
      return (Target) fromExternalString( externalString, Target.class );
    }
  }
  /**
   * The label as stored, before any localization of built-in labels.
   */
  public String getPersistentLabel()
  {
    return getLabel();
  }

  /**
   * Position in the course menu, 1-based; -1 means not positioned.
   */
  public int getPosition()
  {
    Integer pos = _bbAttributes.getInteger( "Position" );
    // Null, 0 and negatives all read as -1; e.g. stored 0 gives -1, stored 3 gives 3.
    return ( pos == null || pos.intValue() < 1 ) ? -1 : pos.intValue();
  }

  public void setPosition( int nPos )
  {
    // Stored as given, so setPosition(0) reads back as -1.
    _bbAttributes.setInteger( "Position", nPos );
  }
}
