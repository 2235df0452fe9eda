package blackboard.data.content;

import blackboard.base.BbEnum;
import blackboard.base.FormattedText;
import blackboard.data.Available;
import blackboard.data.BbObject;
import blackboard.data.ExtendedData;
import blackboard.data.ValidationException;
import blackboard.data.ValidationWarning;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.util.StringUtil;
import java.util.Calendar;

/**
 * An item of course content: a document, folder, link or tool entry placed in a course's
 * content tree. Its fields are kept in the BbAttributes under the names used by the mappings.
 */
public class Content extends BbObject implements Available
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Content.class );

  /**
   * Registers every attribute with its default. New items start available and open to guests and
   * observers. Every other flag starts false, strings, body and dates start null, Ids start unset,
   * and the enums start at their DEFAULT.
   */
  public Content()
  {
    _bbAttributes.setString( "Title", null );
    _bbAttributes.setFormattedText( "Body", null );
    _bbAttributes.setString( "ContentHandler", null );
    _bbAttributes.setId( "CourseId", Id.UNSET_ID );
    _bbAttributes.setId( "ParentId", Id.UNSET_ID );
    _bbAttributes.setString( "Url", null );
    _bbAttributes.setString( "TitleColor", null );
    _bbAttributes.setString( "LinkTargetIconUrl", null );
    _bbAttributes.setString( "OfflineName", null );
    _bbAttributes.setString( "OfflinePath", null );
    _bbAttributes.setCalendar( "StartDate", null );
    _bbAttributes.setCalendar( "EndDate", null );
    _bbAttributes.setBoolean( "IsAvailable", true );
    _bbAttributes.setBoolean( "IsFolder", false );
    _bbAttributes.setBoolean( "IsLesson", false );
    _bbAttributes.setBoolean( "IsTracked", false );
    _bbAttributes.setBoolean( "IsDescribed", false );
    _bbAttributes.setBoolean( "IsReviewable", false );
    _bbAttributes.setBoolean( "IsSequential", false );
    _bbAttributes.setBoolean( "IsFromCartridge", false );
    _bbAttributes.setBoolean( "IsGroupContent", false );
    _bbAttributes.setBoolean( "IsSampleContent", false );
    _bbAttributes.setBoolean( "LaunchInNewWindow", false );
    _bbAttributes.setBoolean( "AllowGuests", true );
    _bbAttributes.setBoolean( "AllowObservers", true );
    _bbAttributes.setBbEnum( "RenderType", RenderType.DEFAULT );
    _bbAttributes.setLong( "DataVersion", 0L );
    _bbAttributes.setBbEnum( "ViewMode", ContentView.DEFAULT );
    // Registered as an integer, so a position read from the database can be changed again.
    _bbAttributes.setInteger( "Position", -1 );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  public FormattedText getBody()
  {
    return _bbAttributes.getSafeFormattedText( "Body" );
  }

  public void setBody( FormattedText value )
  {
    _bbAttributes.setFormattedText( "Body", value );
  }

  public String getContentHandler()
  {
    return _bbAttributes.getSafeString( "ContentHandler" );
  }

  public void setContentHandler( String value )
  {
    _bbAttributes.setString( "ContentHandler", value );
  }

  public Id getCourseId()
  {
    return _bbAttributes.getSafeId( "CourseId" );
  }

  public void setCourseId( Id value )
  {
    _bbAttributes.setId( "CourseId", value );
  }

  public Id getParentId()
  {
    return _bbAttributes.getSafeId( "ParentId" );
  }

  public void setParentId( Id value )
  {
    _bbAttributes.setId( "ParentId", value );
  }

  public String getUrl()
  {
    return _bbAttributes.getSafeString( "Url" );
  }

  public void setUrl( String value )
  {
    _bbAttributes.setString( "Url", value );
  }

  public String getTitleColor()
  {
    return _bbAttributes.getSafeString( "TitleColor" );
  }

  public void setTitleColor( String value )
  {
    _bbAttributes.setString( "TitleColor", value );
  }

  public String getLinkTargetIconUrl()
  {
    return _bbAttributes.getSafeString( "LinkTargetIconUrl" );
  }

  public void setLinkTargetIconUrl( String value )
  {
    _bbAttributes.setString( "LinkTargetIconUrl", value );
  }

  public String getOfflineName()
  {
    return _bbAttributes.getSafeString( "OfflineName" );
  }

  public void setOfflineName( String value )
  {
    _bbAttributes.setString( "OfflineName", value );
  }

  public String getOfflinePath()
  {
    return _bbAttributes.getSafeString( "OfflinePath" );
  }

  public void setOfflinePath( String value )
  {
    _bbAttributes.setString( "OfflinePath", value );
  }

  /**
   * Null when no start date is stored, which is how the constructor leaves it. validate() compares
   * the dates only when both are set.
   */
  public Calendar getStartDate()
  {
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

  public boolean getIsAvailable()
  {
    return _bbAttributes.getSafeBoolean( "IsAvailable" ).booleanValue();
  }

  public void setIsAvailable( boolean value )
  {
    _bbAttributes.setBoolean( "IsAvailable", value );
  }

  public boolean getIsFolder()
  {
    return _bbAttributes.getSafeBoolean( "IsFolder" ).booleanValue();
  }

  /**
   * ContentFolder overrides getIsFolder to return true, so setting false on a folder changes
   * neither getIsFolder nor acceptsType there.
   */
  public void setIsFolder( boolean value )
  {
    _bbAttributes.setBoolean( "IsFolder", value );
  }

  public boolean getIsLesson()
  {
    return _bbAttributes.getSafeBoolean( "IsLesson" ).booleanValue();
  }

  public void setIsLesson( boolean value )
  {
    _bbAttributes.setBoolean( "IsLesson", value );
  }

  public boolean getIsTracked()
  {
    return _bbAttributes.getSafeBoolean( "IsTracked" ).booleanValue();
  }

  public void setIsTracked( boolean value )
  {
    _bbAttributes.setBoolean( "IsTracked", value );
  }

  public boolean getIsDescribed()
  {
    return _bbAttributes.getSafeBoolean( "IsDescribed" ).booleanValue();
  }

  public void setIsDescribed( boolean value )
  {
    _bbAttributes.setBoolean( "IsDescribed", value );
  }

  public boolean getIsReviewable()
  {
    return _bbAttributes.getSafeBoolean( "IsReviewable" ).booleanValue();
  }

  public void setIsReviewable( boolean value )
  {
    _bbAttributes.setBoolean( "IsReviewable", value );
  }

  public boolean getIsSequential()
  {
    return _bbAttributes.getSafeBoolean( "IsSequential" ).booleanValue();
  }

  public void setIsSequential( boolean value )
  {
    _bbAttributes.setBoolean( "IsSequential", value );
  }

  public boolean getIsFromCartridge()
  {
    return _bbAttributes.getSafeBoolean( "IsFromCartridge" ).booleanValue();
  }

  public void setIsFromCartridge( boolean value )
  {
    _bbAttributes.setBoolean( "IsFromCartridge", value );
  }

  public boolean getIsGroupContent()
  {
    return _bbAttributes.getSafeBoolean( "IsGroupContent" ).booleanValue();
  }

  public void setIsGroupContent( boolean value )
  {
    _bbAttributes.setBoolean( "IsGroupContent", value );
  }

  public boolean getIsSampleContent()
  {
    return _bbAttributes.getSafeBoolean( "IsSampleContent" ).booleanValue();
  }

  public void setIsSampleContent( boolean value )
  {
    _bbAttributes.setBoolean( "IsSampleContent", value );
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

  public RenderType getRenderType()
  {
    return (RenderType) _bbAttributes.getBbEnum( "RenderType" );
  }

  public void setRenderType( RenderType value )
  {
    _bbAttributes.setBbEnum( "RenderType", value );
  }

  public long getDataVersion()
  {
    return _bbAttributes.getSafeLong( "DataVersion" ).longValue();
  }

  public void setDataVersion( long value )
  {
    _bbAttributes.setLong( "DataVersion", value );
  }

  public ContentView getViewMode()
  {
    return (ContentView) _bbAttributes.getBbEnum( "ViewMode" );
  }

  public void setViewMode( ContentView value )
  {
    _bbAttributes.setBbEnum( "ViewMode", value );
  }

  /**
   * Position among the siblings, 1-based; -1 means not positioned.
   */
  public int getPosition()
  {
    // Read with getInteger rather than a safe getter, so a missing value is handled here.
    Integer pos = _bbAttributes.getInteger( "Position" );
    // Null, 0 and negative values all read as -1. For example, a stored 0 gives -1 and a stored 3
    // gives 3.
    return ( pos == null || pos.intValue() < 1 ) ? -1 : pos.intValue();
  }

  /**
   * Stores nPos as given. Any value below 1 reads back as -1 through getPosition.
   */
  public void setPosition( int nPos )
  {
    _bbAttributes.setInteger( "Position", nPos );
  }

  /**
   * The title as stored, before any localization of built-in titles.
   */
  public String getPersistentTitle()
  {
    // Delegates to getTitle through dynamic dispatch, so a subclass that overrides getTitle
    // changes this result too.
    return getTitle();
  }

  /**
   * The review and release status of the item for the user it was loaded for, or null when it
   * was loaded without one.
   */
  public ContentStatus getContentStatus()
  {
    return (ContentStatus) _bbAttributes.getObject( "ContentStatus" );
  }

  public void setContentStatus( ContentStatus status )
  {
    _bbAttributes.setObject( "ContentStatus", status );
  }

  /**
   * Free-form key/value data stored with the item; never null.
   */
  public ExtendedData getExtendedData()
  {
    // Created on first use and stored, so changes made to the returned object stay with this item.
    ExtendedData data = (ExtendedData) _bbAttributes.getObject( "ExtendedData" );
    if ( data == null )
    {
      data = new ExtendedData();
      _bbAttributes.setObject( "ExtendedData", data );
    }
    return data;
  }

  /**
   * Passing null drops the data, and the next getExtendedData call then creates a new empty one.
   */
  public void setExtendedData( ExtendedData data )
  {
    _bbAttributes.setObject( "ExtendedData", data );
  }

  /**
   * Whether an item with the given content handler may be placed in this item. Only folders accept
   * children.
   */
  public boolean acceptsType( String handler )
  {
    // The handler argument is not consulted. The answer depends on IsFolder alone, and
    // ContentFolder returns true for every handler.
    return getIsFolder();
  }

  /**
   * The title and the content handler must be set, and an end date may not come before the start
   * date.
   */
  @Override
  public void validate() throws ValidationException
  {
    // Every problem is collected into one exception, so the caller sees all missing or bad fields
    // at once rather than only the first.
    ValidationException ve = new ValidationException();
    if ( StringUtil.isEmpty( getTitle() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set", "Title value must be set." ) );
    }
    if ( StringUtil.isEmpty( getContentHandler() ) )
    {
      ve.addWarning( new ValidationWarning( "Required field not set", "ContentHandler value must be set." ) );
    }
    // Equal start and end dates pass. If either date is null, the order is not checked.
    if ( getStartDate() != null && getEndDate() != null && getEndDate().before( getStartDate() ) )
    {
      ve.addWarning( new ValidationWarning( "Invalid value provided", "EndDate must not be before StartDate." ) );
    }
    // Throws only when at least one warning was added. Otherwise validation passes silently.
    if ( !ve.getWarnings().isEmpty() )
    {
      throw ve;
    }
  }

  /**
   * How the item is rendered: as a regular item, a link to another object, or a URL.
   */
  public static final class RenderType extends BbEnum
  {
    private RenderType( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final RenderType REGULAR = new RenderType( "REGULAR" );
    public static final RenderType LINK = new RenderType( "LINK" );
    public static final RenderType URL = new RenderType( "URL" );
    /**
     * REGULAR is the render type that new Content starts with.
     */
    public static final RenderType DEFAULT = (RenderType) defineDefault( REGULAR );

    public static RenderType[] getValues()
    {
      return (RenderType[]) getValues( RenderType.class );
    }
  }

  /**
   * How the entries of a folder are listed.
   */
  public static final class ContentView extends BbEnum
  {
    private ContentView( String enumFieldName )
    {
      super( enumFieldName );
    }

    public static final ContentView TEXT_ONLY = new ContentView( "TEXT_ONLY" );
    public static final ContentView ICON_ONLY = new ContentView( "ICON_ONLY" );
    public static final ContentView TEXT_ICON_ONLY = new ContentView( "TEXT_ICON_ONLY" );
    /**
     * TEXT_ICON_ONLY is the view mode that new Content starts with.
     */
    public static final ContentView DEFAULT = (ContentView) defineDefault( TEXT_ICON_ONLY );

    public static ContentView[] getValues()
    {
      return (ContentView[]) getValues( ContentView.class );
    }
  }
}
