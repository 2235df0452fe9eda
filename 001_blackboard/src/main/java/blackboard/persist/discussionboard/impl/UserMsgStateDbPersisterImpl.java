package blackboard.persist.discussionboard.impl;

import blackboard.data.ValidationException;
import blackboard.data.discussionboard.UserMsgState;
import blackboard.persist.PersistenceException;
import blackboard.persist.discussionboard.UserMsgStateDbPersister;
import blackboard.persist.impl.NewBaseDbPersister;

/**
 * Writes the users' states of messages to user_msg_state through UserMsgStateDbMap.
 */
public class UserMsgStateDbPersisterImpl extends NewBaseDbPersister<UserMsgState> implements UserMsgStateDbPersister
{
  /**
   * ValidationException is wrapped, cause kept, so callers of this persister only handle
   * PersistenceException.
   */
  @Override
  public void persist(UserMsgState state) throws PersistenceException
  {
    try
    {
      super.doPersist(UserMsgStateDbMap.MAP, state, null);
    }
    catch (ValidationException e)
    {
      throw new PersistenceException(e);
    }
  }
}
