package blackboard.platform.impl.services.task;

import blackboard.platform.BbServiceManager;

/**
 * Use this factory to retrieve the {@link TaskManagerService}.
 */
public class TaskManagerServiceFactory
{
  public static final TaskManagerService getInstance()
  {
    // Looked up through the service manager on every call; nothing is cached here.
    return (TaskManagerService) BbServiceManager.safeLookupService(TaskManagerService.class);
  }
}
