package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * A syndicated (RSS) channel: where its data comes from, how often it is refreshed, and its items.
 */
public class Channel extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( Channel.class );

  public Channel()
  {
    // A new channel has unset and empty values, an update frequency of 0 and a null last-update
    // time. ChannelItems gets no default here; it is only set by setChannelItems or a heavy load.
    _bbAttributes.setId( "PlugInId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", "" );
    _bbAttributes.setString( "ExtRef", "" );
    _bbAttributes.setString( "DataUrl", "" );
    _bbAttributes.setString( "ChannelUrl", "" );
    _bbAttributes.setString( "ImageUrl", "" );
    _bbAttributes.setInteger( "UpdateFrequency", 0 );
    _bbAttributes.setCalendar( "LastUpdated", null );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  public String getExtRef()
  {
    return _bbAttributes.getSafeString( "ExtRef" );
  }

  public void setExtRef( String value )
  {
    _bbAttributes.setString( "ExtRef", value );
  }

  public String getDataUrl()
  {
    return _bbAttributes.getSafeString( "DataUrl" );
  }

  public void setDataUrl( String value )
  {
    _bbAttributes.setString( "DataUrl", value );
  }

  public String getChannelUrl()
  {
    return _bbAttributes.getSafeString( "ChannelUrl" );
  }

  public void setChannelUrl( String value )
  {
    _bbAttributes.setString( "ChannelUrl", value );
  }

  public String getImageUrl()
  {
    return _bbAttributes.getSafeString( "ImageUrl" );
  }

  public void setImageUrl( String value )
  {
    _bbAttributes.setString( "ImageUrl", value );
  }

  public int getUpdateFrequency()
  {
    return _bbAttributes.getSafeInteger( "UpdateFrequency" ).intValue();
  }

  public void setUpdateFrequency( int value )
  {
    _bbAttributes.setInteger( "UpdateFrequency", value );
  }

  public Calendar getLastUpdated()
  {
    // Null until set, which is the constructor's default.
    return _bbAttributes.getCalendar( "LastUpdated" );
  }

  public void setLastUpdated( Calendar value )
  {
    _bbAttributes.setCalendar( "LastUpdated", value );
  }

  /**
   * @return the items, filled only by a heavy load
   */
  @SuppressWarnings( "unchecked" )
  public List<ChannelItem> getChannelItems()
  {
    // Unchecked cast: whatever is stored under "ChannelItems" is returned without checking its
    // element type.
    return (List<ChannelItem>) _bbAttributes.getObject( "ChannelItems" );
  }

  public void setChannelItems( List<ChannelItem> items )
  {
    // Null becomes an empty list, so once this setter has run, the getter never returns null.
    _bbAttributes.setObject( "ChannelItems", null == items ? new ArrayList<ChannelItem>() : items );
  }

  /**
   * @return the plug-in that installed it, unset for the product's own
   */
  public Id getPlugInId()
  {
    return _bbAttributes.getSafeId( "PlugInId" );
  }

  public void setPlugInId( Id value )
  {
    _bbAttributes.setId( "PlugInId", value );
  }
}
