package blackboard.platform.monitor.task.impl;

import blackboard.platform.monitor.impl.AbstractMonitorService;
import blackboard.platform.monitor.task.TaskMonitor;
import blackboard.platform.monitor.task.TaskMonitorService;

/**
 * Keeps the task monitors; the first one made is the service's monitor.
 */
public class TaskMonitorServiceImpl extends AbstractMonitorService<TaskMonitor> implements TaskMonitorService
{
  /**
   * Synchronized so two first callers do not both make a monitor. The new monitor registers itself
   * in its constructor.
   */
  public synchronized TaskMonitor getMonitor()
  {
    if ( getRegisteredMonitors().isEmpty() )
    {
      return new TaskMonitorImpl();
    }
    // The first by insertion order, so later monitors are never returned here.
    return getRegisteredMonitors().iterator().next();
  }
}
