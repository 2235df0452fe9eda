package blackboard.data.discussionboard.datamanager.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.Message;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.data.discussionboard.datamanager.UserMsgStateManager;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.MessageDbLoader;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.discussionboard.UserMsgStateDbPersister;

import java.util.List;

/**
 * Keeps the per-user state of discussion board posts (read, read count, flag, rating,
 * subscription). A state row is created on first use.
 */
public class UserMsgStateManagerImpl implements UserMsgStateManager
{
  public UserMsgState create( Id messageId, Id userId ) throws PersistenceException, ValidationException
  {
    // Always builds fresh state without checking for an existing row for this message and user.
    UserMsgState ums = newState( messageId, userId );
    save( ums );
    return ums;
  }

  public void save( UserMsgState userMsgState ) throws PersistenceException, ValidationException
  {
    // Validation runs before persist, so invalid state is never written.
    userMsgState.validate();
    UserMsgStateDbPersister.Default.getInstance().persist( userMsgState );
  }

  public List<UserMsgState> loadAllByMessageId( Id messageId ) throws KeyNotFoundException, PersistenceException
  {
    return UserMsgStateDbLoader.Default.getInstance().loadByMsgMainId( messageId );
  }

  public UserMsgState loadByMessageIdAndUserId( Id messageId, Id userId )
      throws PersistenceException, KeyNotFoundException
  {
    return UserMsgStateDbLoader.Default.getInstance().loadByMsgMainIdAndUserId( messageId, userId );
  }

  /**
   * Records a view of each message by the user.
   */
  public List<Message> updateUserMessageReadCount( List<Message> msgList, Id userId ) throws Exception
  {
    // Each message is recorded and saved separately. The same list is returned unchanged.
    for ( Message msg : msgList )
    {
      recordMessageReadStateAndReadCount( msg.getId(), userId );
    }
    return msgList;
  }

  public UserMsgState recordMessageReadStateAndReadCount( Id messageId, Id userId )
      throws PersistenceException, ValidationException
  {
    UserMsgState ums = loadOrNew( messageId, userId );
    ums.setIsRead( true );
    // Adds one on every call, even when the message was already read.
    ums.setMsgReadCount( ums.getMsgReadCount() + 1 );
    save( ums );
    return ums;
  }

  /**
   * The subscription flag ("Y" or "N") of the user for the forum or message.
   */
  public String getSubscribedInd( Id forumId, Id userId )
  {
    try
    {
      // The given id is looked up as the message id of the state row.
      return loadByMessageIdAndUserId( forumId, userId ).getSubscribedInd();
    }
    catch ( PersistenceException e )
    {
      // This catch compiles only because KeyNotFoundException is a PersistenceException. So a
      // missing row also gives "N".
      return "N";
    }
  }

  public void setFlag( Id messageId, Id userId, boolean flag ) throws PersistenceException, ValidationException
  {
    UserMsgState ums = loadOrNew( messageId, userId );
    ums.setIsFlagged( flag );
    save( ums );
  }

  public void setRating( Id messageId, Id userId, int rating ) throws PersistenceException, ValidationException
  {
    UserMsgState ums = loadOrNew( messageId, userId );
    ums.setRating( rating );
    save( ums );
  }

  /**
   * Switches the user's subscription to the message on and off.
   */
  public void setSubscribedInd( Id messageId, Id userId ) throws PersistenceException, ValidationException
  {
    UserMsgState ums = loadOrNew( messageId, userId );
    // Anything other than "Y", including null, becomes "Y".
    ums.setSubscribedInd( "Y".equals( ums.getSubscribedInd() ) ? "N" : "Y" );
    save( ums );
  }

  public void setUserReadStateForThread( Id threadId, Id userId, boolean read )
      throws PersistenceException, ValidationException
  {
    for ( Message msg : MessageDbLoader.Default.getInstance().loadByThreadId( threadId ) )
    {
      setUserReadStateForMessage( msg.getId(), userId, read );
    }
  }

  public void setUserReadStateForThreadAndAuthor( Id threadId, Id userId, Id authorId, boolean read )
      throws PersistenceException
  {
    setReadStateForAuthor( MessageDbLoader.Default.getInstance().loadByThreadId( threadId ), userId, authorId, read );
  }

  public void setUserReadStateForForumAndAuthor( Id forumId, Id userId, Id authorId, boolean read )
      throws PersistenceException
  {
    setReadStateForAuthor( MessageDbLoader.Default.getInstance().loadByForumId( forumId ), userId, authorId, read );
  }

  public void setUserReadStateForMessage( Id messageId, Id userId, boolean read )
      throws PersistenceException, ValidationException
  {
    UserMsgState ums = loadOrNew( messageId, userId );
    ums.setIsRead( read );
    save( ums );
  }

  public void setUserReadStateToUnreadForAllUsers( Id messageId ) throws PersistenceException
  {
    for ( UserMsgState ums : loadAllByMessageId( messageId ) )
    {
      ums.setIsRead( false );
      // Persisted directly, without the validate call that save makes.
      UserMsgStateDbPersister.Default.getInstance().persist( ums );
    }
  }

  private void setReadStateForAuthor( List<Message> messages, Id userId, Id authorId, boolean read )
      throws PersistenceException
  {
    for ( Message msg : messages )
    {
      // Only messages written by the given author change the reader's state.
      if ( msg.getUserId().equals( authorId ) )
      {
        UserMsgState ums = loadOrNew( msg.getId(), userId );
        ums.setIsRead( read );
        // Persisted without validation, unlike setUserReadStateForMessage.
        UserMsgStateDbPersister.Default.getInstance().persist( ums );
      }
    }
  }

  /**
   * Returns the stored state or a new one, which is not yet saved. The caller must persist it.
   */
  private UserMsgState loadOrNew( Id messageId, Id userId ) throws PersistenceException
  {
    try
    {
      UserMsgState ums = loadByMessageIdAndUserId( messageId, userId );
      if ( ums != null )
      {
        return ums;
      }
    }
    catch ( KeyNotFoundException e )
    {
      // no state yet
    }
    return newState( messageId, userId );
  }

  private static UserMsgState newState( Id messageId, Id userId )
  {
    UserMsgState ums = new UserMsgState();
    ums.setMsgId( messageId );
    ums.setUserId( userId );
    return ums;
  }
}
