package blackboard.platform.queue;

import blackboard.platform.BbServiceManager;

/**
 * Returns the QueuedTaskManager service.
 */
public class QueuedTaskManagerFactory
{
  public static QueuedTaskManager getInstance()
  {
    // Looks the service up on each call; nothing is cached here.
    return (QueuedTaskManager) BbServiceManager.safeLookupService(QueuedTaskManager.class);
  }
}
