package blackboard.portal.data;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * One item of a syndicated channel.
 */
public class ChannelItem extends BbObject
{
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( ChannelItem.class );

  public ChannelItem()
  {
    // A new item belongs to no channel (unset id) and has an empty title, description and URL.
    // ChannelId holds the id of the Channel the item belongs to.
    _bbAttributes.setId( "ChannelId", Id.UNSET_ID );
    _bbAttributes.setString( "Title", "" );
    _bbAttributes.setString( "Description", "" );
    _bbAttributes.setString( "Url", "" );
  }

  public Id getChannelId()
  {
    return _bbAttributes.getSafeId( "ChannelId" );
  }

  public void setChannelId( Id value )
  {
    _bbAttributes.setId( "ChannelId", value );
  }

  public String getTitle()
  {
    return _bbAttributes.getSafeString( "Title" );
  }

  public void setTitle( String value )
  {
    _bbAttributes.setString( "Title", value );
  }

  public String getDescription()
  {
    return _bbAttributes.getSafeString( "Description" );
  }

  public void setDescription( String value )
  {
    _bbAttributes.setString( "Description", value );
  }

  public String getUrl()
  {
    return _bbAttributes.getSafeString( "Url" );
  }

  public void setUrl( String value )
  {
    _bbAttributes.setString( "Url", value );
  }
}
