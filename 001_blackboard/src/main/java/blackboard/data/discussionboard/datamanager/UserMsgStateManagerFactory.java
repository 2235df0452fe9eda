package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.UserMsgStateManagerImpl;

/**
 * Creates user message state managers.
 */
public class UserMsgStateManagerFactory
{
  public static UserMsgStateManager getInstance()
  {
    // A new manager on every call; callers cannot rely on a shared instance.
    return new UserMsgStateManagerImpl();
  }
}
