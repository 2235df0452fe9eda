package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.BbServiceException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.FileSystemException;
import blackboard.util.lang.Prerelease;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * A MessageManager supports several query methods for {@link Message Message} and {@link MessageAttachment
 * MessageAttachment} objects. A helper methods is provided to collect messages across container boundaries by
 * comma-delimited string to optimize simple queries.
 *
 * Threads of {@link Message Message} objects are distinguished using the thread starter {@link Message Message}'s
 * Id as the thread id
 */
@PublicAPI
@Prerelease
public interface MessageManager
{
  /**
   * Return a {@link Message Message} object given its unique id.
   *
   * @param id id of the message
   * @return a {@link Message Message} object reference
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public Message loadById(Id id)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Convenience method to return the top message in a thread.
   *
   * @param id id of the message
   * @return a {@link Message Message} object reference
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public Message loadTopThreadById(Id id)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Return the top thread of a reply given any message in the thread
   *
   * @param inputMessage any message in the thread of messages
   * @return a {@link Message Message} reference whose id represents the thread-id
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public Message loadTopThreadByMessage(Message inputMessage)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Load a (base) {@link Message Message} and corresponding user-message-state given the message id and user id. The
   * user-message-state is lazy-initialized.
   *
   * @param messageId message id
   * @param userId user id
   * @return a {@link Message} reference
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public Message loadWithStatus(Id messageId, Id userId)
  throws PersistenceException, KeyNotFoundException;

  /**
     *  Return a list of messages for the forum based on lifecycle.
     **/
   public List<Message> loadByForumIdAndLifecycle(Id forumId, Message.MessageLifecycle messageLifecycle)
   throws PersistenceException, KeyNotFoundException;


  /**
   * This method performs an 'update' operation against a persisted reference
   * <p>
   *
   * @param message the update-able Message
   * @throws ValidationException  a validation exception
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public void save(Message message)
  throws ValidationException, PersistenceException, KeyNotFoundException;

	/**
	 * Saves a {@link Message}.
	 *
	 * @param course
	 *          the course that this message should be published in.
	 * @param msg
	 *          the message to store
	 * @param updAll
	 *          {@code true} if the entire update can be performed. If otherwise set to {@code false}, the service does
	 *          not consider any of the fields in the element.
	 * @param update
	 *          {@code true} indicates the element exists and should be updated rather than inserted.
	 * @param forum
	 *          the forum associated with this msg.
	 * @param sendEmail
	 *          {@code true} indicates that a notification email can be sent.
	 * @throws ValidationException  a validation exception
	 * @throws PersistenceException an operation-level exception
	 * @throws KeyNotFoundException a Key-Not-Found exception
	 * @throws BbServiceException   an operation-level exception
	 * @throws FileSystemException if a connection to the Virtual File System (VFS) cannot be established/referenced.
	 * @throws IOException if a lower-level processing exception occurs.
	 */
	public void saveEx(Course course, Message msg, boolean updAll, boolean update, Forum forum, boolean sendEmail)
	throws ValidationException, PersistenceException, KeyNotFoundException, BbServiceException, FileSystemException,
	IOException;

  /**
   * Deletes a {@link Message Message} object after recursively processing any child references associated to
   * the instance.
   *
   * @param id id of the top-level message thread
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public void removeMessageById(Id id)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Given a comma-delimited list of string-based message ids, return a list of message objects.
   * Messages returned are not associated to a user or forum.
   *
   * @param messageIds message ids
   * @return List of Message objects
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
	@Deprecated
  public List<Message> collectMessagesByIds(String messageIds)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Collect Messages based on given array of message ids and user id.
   *
   * @param messageIds array of message ids.
   * @param userId user id.
   * @param includeDeleted if true, include deleted messages
   * @return List of message.
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public List<Message> collectMessagesWithStatusByStringIds(String[] messageIds, Id userId, boolean includeDeleted)
  throws PersistenceException, KeyNotFoundException;

  /**
   *  Return a MessageAttachment object given its attachment id.
   *
   * @param attachmentId Id of the attachment
   * @return MessageAttachment MessageAttachment object
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public MessageAttachment loadAttachment(Id attachmentId)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Deletes a MessageAttachment object.
   *
   * @param attachmentId Id of the attachment
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public void removeAttachment(Id attachmentId)
  throws PersistenceException, KeyNotFoundException;

	/**
	 * Return the parent body given a message reference.
	 * <p>
	 * Returned parent references include the date, hour, sender name, and reformatted reply text
	 *
	 * @param message - the message
	 * @return String the parent message body.
	 */
	public String getParentBody(Message message);

  /**
   * Returns a List of Message containing messages + user-message-states of the input threadId
   *
   * @param inputThreadId input thread id
   * @param userId user id
   * @param includeDeleted if true, include deleted messages
   * @return a List of messages posted in a thread
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public List<Message> collectMessagesWithStatusByThreadId(Id inputThreadId, Id userId, boolean includeDeleted)
  throws PersistenceException, KeyNotFoundException;

   /**
    * Returns a list of messages in a forum.
    *
    * @param threadIds thread ids
    * @param forumId forum Id
    * @param userId user id
    * @param includeDeleted if true, include deleted messages
    * @return List of messages
    * @throws PersistenceException an operation-level exception
    * @throws KeyNotFoundException a Key-Not-Found exception
    */
  public List<Message> collectMessagesWithStatusByThreadIds(List<Id> threadIds, Id forumId, Id userId, boolean includeDeleted)
   throws PersistenceException, KeyNotFoundException;
  
  /**
   * Returns a List of all messages and children in a thread.
   *
   * @param threadId thread id
   * @return List of messages of a thread
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public List<Message> collectMessagesByThreadId(Id threadId)
  throws PersistenceException, KeyNotFoundException;
  
  /**
   * Return a list of unread messages and children with status given a forum id
   * and user id.
   *
   * @param forumId forum Id
   * @param userId user id
   * @return List of messages
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public List<Message> loadUnreadByForum(Id forumId, Id userId)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Returns a list of all messages for a given forum id.
   *
   * @param forumId forum Id
   * @return List of messages
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public List<Message> loadAllByForum(Id forumId)
  throws PersistenceException, KeyNotFoundException;
  
  /**
   * Returns a List of unread top-messages of a single forum
   *
   * @param userId user id
   * @param forumId forum id
   * @param includeDeleted if true, include deleted messages
   * @return list of unread top message threads of a single forum
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public List<Message> collectUnreadMessagesByUserIdAndForumId(Id userId, Id forumId, boolean includeDeleted)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Returns a List of unread messages of a single thread.
   *
   * @param userId user id
   * @param threadId thread id
   * @param includeDeleted if true, include deleted messages
   * @return list of unread messages of a single thread
   * @throws PersistenceException an operation-level exception
   * @throws KeyNotFoundException a Key-Not-Found exception
   */
  public List<Message> collectUnreadMessagesByUserIdAndThreadId(Id userId, Id threadId, boolean includeDeleted)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Return true if all given messages in the collection have been reduced
   * to contain only calculated user names (parent body and user name)
   *
   * @param msgs messages collection
   * @return boolean value
   */
  public boolean containsOnlyCalculatedUserNames(Collection<Message> msgs);
}
