package blackboard.platform.monitor.task;

import blackboard.platform.monitor.MonitorService;

/**
 * Gives the task monitor.
 */
public interface TaskMonitorService extends MonitorService<TaskMonitor>
{
  /**
   * The implementation here makes a monitor on first use when none is registered.
   */
  TaskMonitor getMonitor();
}
