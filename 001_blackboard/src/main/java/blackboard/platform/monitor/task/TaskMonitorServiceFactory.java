package blackboard.platform.monitor.task;

import blackboard.platform.monitor.task.impl.TaskMonitorServiceImpl;

/**
 * Gives the task monitor service.
 */
public class TaskMonitorServiceFactory
{
  /**
   * One shared service, so every caller gets the same task monitors.
   */
  private static final TaskMonitorService INSTANCE = new TaskMonitorServiceImpl();

  public static TaskMonitorService getInstance()
  {
    return INSTANCE;
  }
}
