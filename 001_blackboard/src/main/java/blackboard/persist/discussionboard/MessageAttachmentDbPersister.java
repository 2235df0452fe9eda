package blackboard.persist.discussionboard;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/**
 * Stores MessageAttachment objects.
 */
public interface MessageAttachmentDbPersister extends Persister
{
  String TYPE = "MessageAttachmentDbPersister";
  /**
   * Callers get the persister through Default.getInstance(). TYPE names the registered
   * implementation.
   */
  DbPersisterFactory<MessageAttachmentDbPersister> Default = DbPersisterFactory.newInstance(MessageAttachmentDbPersister.class, TYPE);

  void persist(MessageAttachment attachment) throws ValidationException, PersistenceException;

  /**
   * Declares KeyNotFoundException, so deleting an unknown id can fail with it.
   */
  void deleteById(Id id) throws KeyNotFoundException, PersistenceException;
}
