package blackboard.data.discussionboard;

import blackboard.data.AbstractIdentifiable;
import blackboard.persist.DataType;
import blackboard.persist.Id;
import blackboard.persist.impl.mapping.annotation.Column;
import blackboard.persist.impl.mapping.annotation.RefersTo;
import blackboard.persist.impl.mapping.annotation.Table;

/**
 * Links a discussion board post to a tag.
 */
@Table("msg_main_tag")
public class MessageTag extends AbstractIdentifiable
{
  /**
   * Serialized form version; changing it breaks deserialization of stored instances.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Leaves both Ids null until the setters or the two-argument constructor fill them.
   */
  public MessageTag()
  {
  }

  public static final DataType DATA_TYPE = new DataType( MessageTag.class );

  /**
   * Maps the post side of the link to the msg_main_pk1 column and marks it as a reference to
   * Message.
   */
  @Column("msg_main_pk1")
  @RefersTo(Message.class)
  private Id _messageId;
  @Column("tag_pk1")
  private Id _tagId;

  public MessageTag( Id messageId, Id tagId )
  {
    _messageId = messageId;
    _tagId = tagId;
  }

  public Id getMessageId() { return _messageId; }
  public void setMessageId( Id messageId ) { _messageId = messageId; }
  public Id getTagId() { return _tagId; }
  public void setTagId( Id tagId ) { _tagId = tagId; }
}
