package blackboard.data.discussionboard.datamanager;

import blackboard.base.FormattedText;
import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.MessageAttachment;
import blackboard.data.discussionboard.MessageCounts;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.util.lang.Prerelease;

import java.util.List;
import java.util.TreeMap;

/**
 * The MessageManagerEx interface allows you to do all functions
 * that you can use UI pages to do with messages.
 * The goal here is to provide a stable api to do the same tasks
 * <p>
 * You get an instance from the MessageManagerExFactory class
 * */

@Prerelease
public interface MessageManagerEx
{
    /**
     * Find all top-messages of a single forum.
     *
     * @param forumId the id of the forum
     * @return List of top messages
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public List<Message> loadThreads(Id forumId)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Find all top-messages of a single forum with status depending on parameters.
     *
     * @param forumId the id of the forum
     * @param userId the id of the user
     * @param threadsOnly if true, then only include threads, not posts
     * @param unreadOnly if true, then only include unread messages
     * @return List of top messages
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public List<Message> loadThreadsWithStatusByForumIdAndUserId(Id forumId, Id userId, boolean threadsOnly, boolean unreadOnly)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Returns a List of messages with status given a parent message id and a user id.
     *
     * @param parentMessageId parent message id
     * @param userId user id
     * @return List of messages
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public List<Message> loadMessageWithStatusByParentMessageAndUserIds(Id parentMessageId, Id userId)
    throws PersistenceException, KeyNotFoundException;

    /**
     * This insert/update attachment ID with MessageId in the attachment table.
     * The message thread is defined by the threadId field
     *
     * @param message the unsaved form of the Message object
     * @param attachment MessageAttachment object
     * @throws ValidationException a validation exception
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public void saveAttachment(Message message, MessageAttachment attachment)
    throws ValidationException, PersistenceException, KeyNotFoundException;

    /**
     * Perform a simple search for messages matching a specified string
     *
     * @param forumId forum id
     * @param subject subject text to search for
     * @param mesg message text to search for
     * @param author author name
     * @param postDate posting date
     * @param userId user id
     * @param includeDeleted if true, return deleted messages
     * @return list of search results
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public List<Message> collectMessagesBySearch(Id forumId, String subject, String mesg, String author, String postDate, Id userId, boolean includeDeleted)
    throws PersistenceException, KeyNotFoundException;

    /**
     * This method performs an insert/update with attachment ID and MessageId in the attachment table.
     * @param messageAttachment messageAttachment object.
     * @throws ValidationException a validation exception
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public void saveAttachment(MessageAttachment messageAttachment)
    throws ValidationException, PersistenceException, KeyNotFoundException;

    /**
     * This method updates the publish date and time, lifecylce and threadLock fields of a Message object
     *
     * @param message the unsaved form of the Message object
     * @throws ValidationException  a validation exception
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public void saveLifeCycleAndThreadLock(Message message)
    throws ValidationException, PersistenceException, KeyNotFoundException;

    /**
     * Return a boolean value after checking if the supplied message is a 'returned' message
     *
     * @param m message
     * @return true if the supplied message is of 'returned message' type; else false
     */
    public boolean isReturnedExplanation(Message m);

    /**
     * Returns returned reply (explanation) message for the specified 'returned message' message id
     *
     * @param m message id
     * @return the returned message reply. This will be null if no reply exists
     * @throws PersistenceException PersistenceException
     */
    public Message getExplanationMessage(Id m) throws PersistenceException;

    /**
     * Creates a subject-less return message and appends it to the supplied message object
     *
     * @param source source message
     * @param explanation mesasge returned by instructor
     * @param userInfo User object
     * @throws PersistenceException PersistenceException
     * @throws ValidationException ValidationException
     */
    public void createReturnMessage(Message source, FormattedText explanation, User userInfo)
    throws PersistenceException, ValidationException;

    /**
     * Remove a specific message attachment and update the database
     *
     * @param forumId the forum ID
     * @param populateAttIds the attachment ID 
     * @throws PersistenceException PersistenceException
     * @throws ValidationException ValidationException
     */
    public void removeAttachment(Id forumId, Id populateAttIds)
    throws PersistenceException, ValidationException;

    /**
     * Given a list of messages return a TreeMap with a sorted hash tree. Order by first in first out
     * with respect to the messages creation date
     *
     * @param list list of message objects
     * @return TreeMap an ordered tree of messages
     */
    public TreeMap<String, Message> reorderTree(List<Message> list);

    /**
     * Retrieves all messages of a user  for the specified forum
     *
     * @param userId the user id
     * @param forumId the forum id
     * @return List of Message
     * @throws PersistenceException, KeyNotFoundException
     */
    public List<Message> loadAllMessagesByForumIdAndUserId(Id userId, Id forumId) throws PersistenceException, KeyNotFoundException;

    /**
     * Returns a list of messages (and children) for the current user given the forum id.
     *
     * @param userId user id
     * @param forumId forum id
     * @param courseId the id of the target course (can be a child course)
     * @param includeDeleted if true, include deleted messages
     * @return List of messages for a user
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public List<Message> collectMessagesByUserIdAndForumId(Id userId, Id forumId, Id courseId, boolean includeDeleted)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Returns a list of messages (and children) for the current user by thread Id.
     *
     * @param userId user id
     * @param threadId thread id
     * @param courseId the id of the target course (can be a child course)
     * @param includeDeleted if true, include deleted messages
     * @return List of messages for a user
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException a Key-Not-Found exception
     */
    public List<Message> collectMessagesByUserIdAndThreadId(Id userId, Id threadId, Id courseId, boolean includeDeleted)
    throws PersistenceException, KeyNotFoundException;

    /**
     * Records the date that a user-message-state was read. If this is the first time the message was read by the user,
     * record in the database the time and date of this event. Raise a resource-use event if the user-message-state was
     * read for the first time.
     *
     * @param message Message object
     * @param userId user id
     * @return UserMsgState object
     */
    public UserMsgState recordMessageView(Message message, Id userId);

    /**
     * This method accepts a message, traverses through the forum tree hierarchy,
     * and increments the hit count value. A post or read event is tracked along with
     * the host, user id, and time information
     *
     * @param forum the viewable message thread Message object
     * @return Message Object
     * @throws Exception Exception
     */
    public Message recordMessageHitCount(Message forum) throws Exception;

    /**
     * Returns a MessageCounts object used for displaying message statistics.
     *
     * @param m the target thread (top-level message)
     * @param courseId course id
     * @return MessageCounts object
     * @throws Exception Exception
     */
    public MessageCounts loadMessageCountsByThreadId(Id m, Id courseId)
    throws Exception;

  /**
   * For a forum, create a tag for this forum and add the tag to the posts
   *
   * @param messageId message id
   * @param forumId forum id
   * @throws PersistenceException an operation-level exception
   * @throws ValidationException ValidationException
   */
    public void addTagToMessage(Id messageId, String forumId)
    throws PersistenceException, ValidationException;

    /**
     * For multiple messages, create a tag to this message based the original message
     *
     * @param messageIds Message object list.
     * @param forumId given fourm ID
     * @throws PersistenceException, ValidationException
     */
    public void addTagToMessages(java.util.List<Id> messageIds, String forumId)
    throws PersistenceException, ValidationException;

    /**
     * Given a message id and a tag id, remove the tag from the message
     *
     * @param id a message id
     * @param tagId tag id
     * @throws PersistenceException, ValidationException
     */
    public void removeTagFromMessage(Id id, String tagId)
    throws PersistenceException, ValidationException;

    /**
     * Gets all messages in a forum with a specified tag id
     *
     * @param forumId forum id
     * @param tagId tag id
     * @param courseId the target course (can be a child course)
     * @param includeContainer if true, include container variables
     * @return List of Message objects with a matching tag
     * @throws Exception an operation-level exception
     */
    public List<Message> collectMessagesByForumIdAndTag(Id forumId, Id tagId, Id courseId, boolean includeContainer)
    throws Exception;

    /**
     * Return the 'Return' Message object for the specified 'Explanation' Message object
     *
     * @param explanationMessage the explanation Message object
     * @return Message object for the specified 'Return' Message object
     * @throws PersistenceException an operation-level exception
     */
    public Message getReturnMsgByExplanationMsg(Message explanationMessage) throws PersistenceException;

     /**
     * Return previous and next ThreadIds from the given forumId and threadId
     *
     * @param forumId forum ID
     * @param threadId thread ID
     * @param userId user ID
     * @return previous threadId: prevThreadId in [0] and next threadId: nextThreadId in [1] or null.
     * @throws PersistenceException PersistenceException
     */
    public Id[] findPreviousAndNextThreadIdsInForum(Id forumId, Id threadId, Id userId)
    throws PersistenceException;

    /**
     * Return the course ID of the forum that the supplied message belongs to
     *
     * @param id ID of the message
     * @return course ID if the message was posted to a regular forum; else an non-initialized empty id
     */
    public Id getCourseId(Id id);

    /**
     * Returns true if the forum has THREADS which have the deanonymize flag set.
     *
     * @param forumId forum ID
     * @return true if forum has de-anonymizable threads; else false
     * @throws PersistenceException PersistenceException
     *
     */
    public boolean hasDeAnonymizableThreads(Id forumId)
    throws PersistenceException;

    /**
     * For all THREADS in the forum which have the deanonymize flag set
     * (deanonymised at system via the forum-settings dropdown),
     * the display name is changed to a real name, provided the per-user setting is not enabled.
     *
     * @param forumId forum ID
     * @param member course membership object
     * @throws PersistenceException PersistenceException
     */
    public void changeAuthorOfDeAnonymizableThreads(Id forumId, CourseMembership member)
    throws PersistenceException;

    /**
     * For all messages in the forum that have the deanonymize flag set, clear the deanonymize flag.
     *
     * @param forumId forum ID
     * @throws PersistenceException PersistenceException
     */
    public void clearDeAnonymizableThreadsFlag(Id forumId)
    throws PersistenceException;
   
}
