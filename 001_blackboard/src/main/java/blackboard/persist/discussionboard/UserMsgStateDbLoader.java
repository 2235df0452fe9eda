package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.DbLoaderFactory;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.Loader;
import blackboard.persist.PersistenceException;

import java.util.List;

/**
 * Loads UserMsgState objects.
 */
public interface UserMsgStateDbLoader extends Loader
{
  String TYPE = "UserMsgStateDbLoader";
  DbLoaderFactory<UserMsgStateDbLoader> Default = DbLoaderFactory.newInstance(UserMsgStateDbLoader.class, TYPE);

  /**
   * Rows of user_msg_state also drive the conference unread counts and the forum subscriber lists.
   */
  UserMsgState loadByMsgMainIdAndUserId(Id messageId, Id userId) throws KeyNotFoundException, PersistenceException;

  List<UserMsgState> loadByMsgMainId(Id messageId) throws KeyNotFoundException, PersistenceException;
}
