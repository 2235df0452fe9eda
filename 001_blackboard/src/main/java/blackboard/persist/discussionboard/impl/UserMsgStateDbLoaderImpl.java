package blackboard.persist.discussionboard.impl;

import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserMsgStateDbLoader;
import blackboard.persist.impl.NewBaseDbLoader;
import blackboard.persist.impl.SimpleSelectQuery;

import java.util.List;

/**
 * Loads the users' states of messages from user_msg_state through UserMsgStateDbMap.
 */
public class UserMsgStateDbLoaderImpl extends NewBaseDbLoader<UserMsgState> implements UserMsgStateDbLoader
{
  /** @return the user's state of the message; the initial (unread) state if none is stored. */
  @Override
  public UserMsgState loadByMsgMainIdAndUserId(Id messageId, Id userId) throws KeyNotFoundException,
      PersistenceException
  {
    // Selects on both message and user. At most one row is expected per pair.
    SimpleSelectQuery query = new SimpleSelectQuery(UserMsgStateDbMap.MAP);
    query.addWhere("MsgId", messageId);
    query.addWhere("UserId", userId);
    runQuery(query, null);
    UserMsgState state = (UserMsgState) query.getResult();
    // A missing row is not an error here. The caller gets a fresh state carrying only the message
    // and user ids.
    if (state == null)
    {
      state = new UserMsgState();
      state.setMsgId(messageId);
      state.setUserId(userId);
    }
    return state;
  }

  /**
   * Every user's state for the one message.
   */
  @Override
  public List<UserMsgState> loadByMsgMainId(Id messageId) throws KeyNotFoundException, PersistenceException
  {
    SimpleSelectQuery query = new SimpleSelectQuery(UserMsgStateDbMap.MAP);
    query.addWhere("MsgId", messageId);
    return loadList(query, null);
  }
}
