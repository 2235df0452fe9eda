package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageAttachmentDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

/**
 * Loads message attachments from msg_attachment through MessageAttachmentDbMap.
 */
public class MessageAttachmentDbLoaderImpl extends NewBaseDbLoader<MessageAttachment> implements
    MessageAttachmentDbLoader
{
  @Override
  public MessageAttachment loadById(Id id) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(MessageAttachmentDbMap.MAP);
    // "id" and "ParentMsgId" must match the property names in MessageAttachmentDbMap.
    query.addWhere("id", id);
    return loadObject(query, null);
  }

  @Override
  public MessageAttachment loadByMessageId(Id messageId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(MessageAttachmentDbMap.MAP);
    query.addWhere("ParentMsgId", messageId);
    // Returns a single object; one attachment per message is expected.
    return loadObject(query, null);
  }
}
