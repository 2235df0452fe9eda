package blackboard.data.discussionboard;

import blackboard.data.BbFile;
import blackboard.data.BbObject;
import blackboard.persist.DataType;
import blackboard.persist.Id;

/**
 * A file attached to a discussion board post.
 */
public class MessageAttachment extends BbObject
{
  /**
   * Serialized form version; changing it makes instances serialized under the old value fail to
   * deserialize.
   */
  private static final long serialVersionUID = 1L;

  public static final DataType DATA_TYPE = new DataType( MessageAttachment.class );

  public MessageAttachment()
  {
    // Starts unlinked: the parent post Id is UNSET_ID until setParentMsgId is called.
    _bbAttributes.setId( "ParentMsgId", Id.UNSET_ID );
  }

  public Id getParentMsgId()
  {
    return _bbAttributes.getSafeId( "ParentMsgId" );
  }

  public void setParentMsgId( Id value )
  {
    _bbAttributes.setId( "ParentMsgId", value );
  }

  public BbFile getFile()
  {
    return (BbFile) _bbAttributes.getObject( "File" );
  }

  public void setFile( BbFile file )
  {
    _bbAttributes.setObject( "File", file );
  }
}
