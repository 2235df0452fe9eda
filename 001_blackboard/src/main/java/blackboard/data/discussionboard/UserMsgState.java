package blackboard.data.discussionboard;

import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * The reading state of one post for one user: whether it was read, how often, and whether the
 * user flagged it.
 */
public class UserMsgState extends BbObject
{
  /**
   * Serialized form version; changing it breaks deserialization of stored instances.
   */
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( UserMsgState.class );

  /**
   * A new state counts as unread, unflagged, with read count and rating 0 and the subscribed
   * indicator "N".
   */
  public UserMsgState()
  {
    _bbAttributes.setId( "MsgId", Id.UNSET_ID );
    _bbAttributes.setId( "UserId", Id.UNSET_ID );
    _bbAttributes.setInteger( "MsgReadCount", 0 );
    _bbAttributes.setBoolean( "IsRead", false );
    _bbAttributes.setBoolean( "IsFlagged", false );
    _bbAttributes.setInteger( "Rating", 0 );
    _bbAttributes.setString( "SubscribedInd", "N" );
  }

  public Id getMsgId()
  {
    return _bbAttributes.getSafeId( "MsgId" );
  }

  public void setMsgId( Id value )
  {
    _bbAttributes.setId( "MsgId", value );
  }

  public Id getUserId()
  {
    return _bbAttributes.getSafeId( "UserId" );
  }

  public void setUserId( Id value )
  {
    _bbAttributes.setId( "UserId", value );
  }

  public int getMsgReadCount()
  {
    return _bbAttributes.getSafeInteger( "MsgReadCount" ).intValue();
  }

  public void setMsgReadCount( int value )
  {
    _bbAttributes.setInteger( "MsgReadCount", value );
  }

  public boolean getIsRead()
  {
    return _bbAttributes.getSafeBoolean( "IsRead" ).booleanValue();
  }

  public void setIsRead( boolean value )
  {
    _bbAttributes.setBoolean( "IsRead", value );
  }

  public boolean getIsFlagged()
  {
    return _bbAttributes.getSafeBoolean( "IsFlagged" ).booleanValue();
  }

  public void setIsFlagged( boolean value )
  {
    _bbAttributes.setBoolean( "IsFlagged", value );
  }

  public int getRating()
  {
    return _bbAttributes.getSafeInteger( "Rating" ).intValue();
  }

  public void setRating( int value )
  {
    _bbAttributes.setInteger( "Rating", value );
  }

  public String getSubscribedInd()
  {
    return _bbAttributes.getSafeString( "SubscribedInd" );
  }

  public void setSubscribedInd( String value )
  {
    _bbAttributes.setString( "SubscribedInd", value );
  }

}
