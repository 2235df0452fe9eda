package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.course.CourseMembership;
import blackboard.data.discussionboard.Conference;
import blackboard.data.discussionboard.Forum;
import blackboard.data.discussionboard.Message;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.user.UserEmailView;
import blackboard.platform.tagging.Tag;
import blackboard.util.lang.Prerelease;

import java.io.File;
import java.util.List;

/**
 * The ForumManagerEx interface allows you to do all functions
 * that you can use UI pages to do with forums.
 * The goal here is to provide a stable api to do the same tasks
 *
 * You get an instance from the ForumManagerExFactory class
 * */

@Prerelease
public interface ForumManagerEx extends ForumManager
{
    /**
     * Delete a Forum by id
     *
     * @param id id of the forum object
     * @throws PersistenceException, KeyNotFoundException
     */
    public void deleteById(Id id) throws PersistenceException, KeyNotFoundException;

    /**
     * Delete forums by container Id
     *
     * @param containerId id of the container housing the forums
     * @throws PersistenceException, KeyNotFoundException
     */
    public void deleteByConferenceId(Id containerId) throws PersistenceException, KeyNotFoundException;

    /**
     * Update updates a Forum object using an existing DB connection
     *
     * @param forum the unsaved form of the {@link Forum Forum} object
     * @throws PersistenceException
     * @throws ValidationException
     */
    public void update(Forum forum) throws PersistenceException, ValidationException;

    /**
     * Returns a list of forums for a given container within an original course. The status of each
     * forum is updated to account for user activity.
     *
     * @param containerId id of the container (ConferenceBaseEntity)
     * @param sourceId the Id of the original (source) course if the forum was copied forward
     * @return a List of forums
     * @throws PersistenceException an operation-level exception
     * @throws KeyNotFoundException
     */
    public List<Forum> loadWithStatusByConferenceId(Id containerId, Id sourceId) throws PersistenceException, KeyNotFoundException;

    /**
     * Set/Reset admin flag on the forum for the supplied list of user names
     *
     * @param forumId id of the forum
     * @param userNames user names to be updated on the list
     * @param flag set or reset the admin flag
     * @throws PersistenceException, KeyNotFoundException, ValidationException
     */
    public void setForumAdminByUsernames(Id forumId, String userNames[], boolean flag) throws PersistenceException, KeyNotFoundException, ValidationException;

    /**
     * Set/Reset block flag on the forum for the supplied list of user names
     *
     * @param forumId id of the forum
     * @param userNames  user names to be updated on the list
     * @param flag  set or reset the block flag
     * @throws PersistenceException, KeyNotFoundException, ValidationException
     */
    public void setBlockUsersByUsernames(Id forumId, String[] userNames, boolean flag) throws PersistenceException, KeyNotFoundException, ValidationException;

    /**
     * Reset the position of the specified forum
     *
     * @param id        id of the forum object
     * @param toPos     the position to set
     * @throws PersistenceException, KeyNotFoundException, ValidationException
     */
    public void reposition(Id id, final int toPos) throws PersistenceException, KeyNotFoundException, ValidationException;

    /**
     * Tries to determine the conference type of the supplied forum
     *
     * @param forum the forum to test
     * @return conference type the enumerated type
     * @throws PersistenceException PersistenceException
     */
    public Conference.Type getConferenceType(Forum forum) throws PersistenceException;
    
    /**
     * Tries to determine the conference type of the supplied forum
     * 
     * @param forum the forum to test
     * @param conf the conference the forum belongs to
     * @return conference type the enumerated type
     * @throws PersistenceException PersistenceException
     */
    public Conference.Type getConferenceType(Forum forum, Conference conf) throws PersistenceException;

    /**
     * Perform forum copy
     *
     * @param forumId the forum id
     * @param copyToCourseId the id of the course to copy the forum to
     * @param copyThreads boolean, whether to copy the threads
     * @param copyGraded boolean, whether to copy grade objects
     * @param copyName The new name of the forum
     * @param copyDesc The new description of the forum
     * @return id of the forum copy
     * @throws PersistenceException PersistenceException
     */
    public Id copy(Id forumId, Id copyToCourseId, boolean copyThreads, boolean copyGraded, String copyName, String copyDesc) throws PersistenceException;

     /**
     * Returns a list of conferences with a message count on it i.e 'Unread Count'
     *
     * @param courseId the course id (can be child course)
     * @param userId user id
     * @return List of Conference
     * @throws PersistenceException PersistenceException
     */
    public List<Conference> loadMessageCount(Id courseId, Id userId) throws PersistenceException;

    /**
     * Check if the user is in a group
     *
     * @param forum required forum
     * @param c the user's course membership
     * @return true if the forum is group forum and user is a group member; else true for all other cases
     */
    public boolean isUserInGroup(Forum forum, CourseMembership c);

    /**
     * Get the group ID associated with the forum
     *
     * @param forum required forum
     * @return group id if the forum is a group forum; else null
     */
    public Id getGroupId(Forum forum);

    /**
     * Get the course ID associated with the forum
     *
     * @param id the forum id
     * @return course id if the forum is NOT a group forum; else an empty id
     */
    public Id getCourseId(Id id);

    /**
     * Load the tags into the forum's messages.
     * @param forumId the Id of the forum.
     * @return a List containing tags. The number of the List elements is the number of the tags.
     */
    public List<Tag> loadForumMessageTags(Id forumId);

	/**
	 * Sends e-mails to the forum's subscribers.
	 *
	 * @param subject emails subject container.
	 * @param message the message.
	 * @param forum the forum.
	 * @param addr the author's e-mail.
	 * @param atts array of attachment files.
	 * @param subs the subscribers list.
	 */
	public void sendSubscriptionEmails(String subject, Message message, Forum forum,
	                                   String addr, File atts[], List<UserEmailView> subs);

  /**
   * Return a List of email subscribers to the forum which are also eligible to receive emails about the message
   * 
   * @param forum the forum
   * @param message the message
   * @return list of subscribers
   * @throws KeyNotFoundException KeyNotFoundException
   * @throws PersistenceException PersistenceException
   */
	public List<UserEmailView> getSubscribers(Forum forum, Message message)
  throws KeyNotFoundException, PersistenceException;

  /**
   * Return a List of IDs of email subscribers to the forum or thread which are also eligible to receive emails about the message, but who
   * aren't eligible to receive emails about the top post.
   * 
   * @param forumId the ID of the forum
   * @param threadId thread id
   * @param messageId the message ID
   * @return list of subscribers IDs
   * @throws PersistenceException PersistenceException
   */
  public List<Id> getSubscriberIdsWithoutTopPost(Id forumId, Id threadId, Id messageId) throws PersistenceException;

    /**
     * Publishes all queued mesages for the specified forum
     *
     * @param forum the forum to publish messages for
     * @throws PersistenceException PersistenceException
     */
    public void publishQueuedMsgs(Forum forum) throws PersistenceException;

    /**
     * Test if the specified user has posted to the forum
     *
     * @param forum the forum to check
     * @param userId user id
     * @return true if the user has posted; else false
     * @throws PersistenceException PersistenceException
     */
    public boolean hasUserPosted(Forum forum, Id userId) throws PersistenceException;
    
    /**
     * Returns a List of a user's draft and returned messages for review
     * 
     * @param forum required forum
     * @param userId the id of the user
     * @return a List of a user's draft or returned messages for review
     * @throws PersistenceException PersistenceException
     */
    public List<Message> getDraftAndReturnedMessages(Forum forum, Id userId) throws PersistenceException;

    /**
     * Test if the specified forum has queued messages
     *
     * @param forum the forum to check
     * @param userId user id
     * @return number of queued posts
     * @throws PersistenceException PersistenceException
     */
    public int getQueuedMessageCount(Forum forum, Id userId) throws PersistenceException;

	/**
	 * Return the number of threads (top-level messages) in the forum.
	 * <p>
	 * This method excludes forum management messages (welcome messages) and queued top messages that have not been
	 * dequeued for publishing.
	 *
	 * @param forum
	 *            : The forum of interest
	 * @return int number of top-level threads
	 * @throws PersistenceException
	 */
	public int getThreadCounts(Forum forum) throws PersistenceException;
}
