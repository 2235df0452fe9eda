package blackboard.persist.discussionboard.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageAttachmentDbPersister;
import blackboard.persist.impl.DeleteProcedureQuery;
import blackboard.persist.impl.NewBaseDbPersister;

/**
 * Writes message attachments to msg_attachment through MessageAttachmentDbMap.
 */
public class MessageAttachmentDbPersisterImpl extends NewBaseDbPersister<MessageAttachment> implements
    MessageAttachmentDbPersister
{
  @Override
  public void persist(MessageAttachment attachment) throws ValidationException, PersistenceException
  {
    super.doPersist(MessageAttachmentDbMap.MAP, attachment, null);
  }

  @Override
  public void deleteById(Id id) throws KeyNotFoundException, PersistenceException
  {
    DeleteProcedureQuery query = new DeleteProcedureQuery(MessageAttachmentDbMap.MAP);
    // "id" must match the key mapping's name in MessageAttachmentDbMap.
    query.addParameter("id", id);
    super.runQuery(query, null);
  }
}
