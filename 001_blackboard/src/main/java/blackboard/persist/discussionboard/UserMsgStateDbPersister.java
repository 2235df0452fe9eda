package blackboard.persist.discussionboard;

import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.DbPersisterFactory;
import blackboard.persist.PersistenceException;
import blackboard.persist.Persister;

/**
 * Saves a user's read/flag state of a message.
 */
public interface UserMsgStateDbPersister extends Persister
{
  String TYPE = "UserMsgStateDbPersister";
  DbPersisterFactory<UserMsgStateDbPersister> Default = DbPersisterFactory.newInstance(UserMsgStateDbPersister.class, TYPE);

  /**
   * Unlike the other persisters here, this one declares no ValidationException.
   */
  void persist(UserMsgState state) throws PersistenceException;
}
