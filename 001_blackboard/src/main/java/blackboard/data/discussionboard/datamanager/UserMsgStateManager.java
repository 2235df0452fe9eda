package blackboard.data.discussionboard.datamanager;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.platform.api.PublicAPI;
import blackboard.util.lang.Prerelease;

import java.util.List;

/**
 * A User-Message-State Manager provides a mechanism to load a new {@link UserMsgState msgState} object when a raw,
 * unsaved form is needed to traverse object references.  UserMsgStateManager also supports the capability to update
 * all UserMsgState references as part of a single transaction.
 */
@PublicAPI
@Prerelease
public interface UserMsgStateManager
{
  /**
   * Create a new UserMsgState object and save it to persistence
   *
   * @param messageId Id of the message
   * @param userId User id of the user
   * @return UserMsgState object reference
   * @throws PersistenceException
   * @throws ValidationException
   */
  public UserMsgState create(Id messageId, Id userId)
  throws PersistenceException, ValidationException;

  /**
   * Save a UserMsgState
   *
   * @param userMsgState a UserMsgState object reference
   * @throws PersistenceException an operation-level exception
   * @throws ValidationException  a validation-level exception
   */
  public void save(UserMsgState userMsgState)
  throws PersistenceException, ValidationException;

  /**
   * Return a list of object references that represent the user msg state for a given message id
   *
   * @param messageId id of the message
   * @return a List of UserMsgState object references
   * @throws KeyNotFoundException a Key-Not-Found exception
   * @throws PersistenceException an operation-level exception
   */
  public List<UserMsgState> loadAllByMessageId(Id messageId)
  throws KeyNotFoundException, PersistenceException;

  /**
   * Return a UserMsgState given a message id and user id
   *
   * @param messageId message id
   * @param userId user id
   * @return a UserMsgState object reference
   * @throws PersistenceException
   * @throws KeyNotFoundException
   */
  public UserMsgState loadByMessageIdAndUserId(Id messageId, Id userId)
  throws PersistenceException, KeyNotFoundException;

  /**
   * Return a bundle of messages (with read count) and increment the read-count as a single update
   *
   * @param msgList List of Message objects
   * @param userId user id
   * @return List of Message objects
   * @throws Exception Exception
   */
  public List<Message> updateUserMessageReadCount(List<Message> msgList, Id userId) throws Exception;

  /**
   * Record the state of the message to be read. Lazy initialize the state object if it does
   * not exist; otherwise, forces it's an update. This method returns the state object to the caller
   *
   * @param m message id
   * @param userId user id
   * @return a UserMsgSate object
   * @throws PersistenceException
   * @throws ValidationException
   */
  public UserMsgState recordMessageReadStateAndReadCount(Id m, Id userId)
          throws PersistenceException, ValidationException;

  /**
   * Return the message subscription object for a given message-user pair
   *
   * @param forumId forum id
   * @param userId user id
   * @return the message subscription object
   */
  public String getSubscribedInd(Id forumId, Id userId);

  /**
   * Set the boolean value of the flagInd variable on a property object
   *
   * @param messageId message id
   * @param userId user id
   * @param flag boolean value
   * @throws ValidationException ValidationException
   * @throws PersistenceException PersistenceException
   */
  public void setFlag(Id messageId, Id userId, boolean flag)
  throws PersistenceException, ValidationException;

  /**
   * Set the numeric rating value of an object
   *
   * @param messageId message id
   * @param userId user id
   * @param rating rating value
   * @throws PersistenceException PersistenceException
   * @throws ValidationException ValidationException
   */
  public void setRating(Id messageId, Id userId, int rating)
  throws PersistenceException, ValidationException;

  /**
   * Set the subscribed flag value of a boolean to true or false
   *
   * @param messageId message id
   * @param userId user id
   * @throws PersistenceException PersistenceException
   * @throws ValidationException ValidationException
   */
  public void setSubscribedInd(Id messageId, Id userId)
  throws PersistenceException, ValidationException;

  /**
   * Force a 'messageState.setRead=true' setting against all messages associated to the thread for a user.
   *
   * @param threadId the id of the thread
   * @param userId   user id
   * @param read     a boolean value used to persist a read state value
   */
  public void setUserReadStateForThread(Id threadId, Id userId, boolean read)
  throws PersistenceException, ValidationException;

  /**
   * Set the read state for the thread
   *
   * @param threadId thread id
   * @param userId user id
   * @param authorId author id
   * @param read boolean, true or false indicating that the thread has been marked as read
   * @throws PersistenceException PersistenceException
   */
  public void setUserReadStateForThreadAndAuthor(Id threadId, Id userId, Id authorId, boolean read)
  throws PersistenceException;

  /**
   * Set the read state for the forum
   *
   * @param forumId forum id
   * @param userId user id
   * @param authorId author id
   * @param read boolean, true or false indicating that the forum has been marked as read
   * @throws PersistenceException PersistenceException
   */
  public void setUserReadStateForForumAndAuthor(Id forumId, Id userId, Id authorId, boolean read)
  throws PersistenceException;

  /**
   * Set the read state for the message
   *
   * @param messageId message id
   * @param userId user id
   * @param read boolean, true or false indicating that the message state created has been marked as read
   * @throws PersistenceException PersistenceException
   */
  public void setUserReadStateForMessage(Id messageId, Id userId, boolean read)
  throws PersistenceException, ValidationException;

  /**
   * Set the read state for the message to unread for everyone
   *
   * @param messageId message id
   * @throws PersistenceException PersistenceException
   */
  public void setUserReadStateToUnreadForAllUsers(Id messageId)
  throws PersistenceException;

}
