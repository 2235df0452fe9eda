package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

/**
 * Loads MessageAttachment objects.
 */
public interface MessageAttachmentDbLoader extends Loader
{
  String TYPE = "MessageAttachmentDbLoader";
  /**
   * Callers get the loader through Default.getInstance(). TYPE names the registered
   * implementation.
   */
  DbLoaderFactory<MessageAttachmentDbLoader> Default = DbLoaderFactory.newInstance(MessageAttachmentDbLoader.class, TYPE);

  MessageAttachment loadById(Id id) throws KeyNotFoundException, PersistenceException;

  /**
   * Returns a single attachment for the message, not a list.
   */
  MessageAttachment loadByMessageId(Id messageId) throws KeyNotFoundException, PersistenceException;
}
