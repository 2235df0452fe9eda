package blackboard.data.discussionboard.datamanager;

import blackboard.data.discussionboard.datamanager.impl.MessageManagerImpl;

/**
 * Creates message managers.
 */
public class MessageManagerFactory
{
  public static MessageManager getMessageManagerInstance()
  {
    // A new manager on every call; callers cannot rely on a shared instance.
    return new MessageManagerImpl();
  }
}
