package blackboard.platform.monitor.task;

import blackboard.platform.monitor.MonitorListener;

/**
 * Is told when monitored tasks start and complete.
 */
public interface TaskMonitorListener extends MonitorListener
{
  /**
   * Called for events not completed; taskCompleted gets the completed ones.
   */
  void taskStarted( TaskMonitorEvent event );

  void taskCompleted( TaskMonitorEvent event );
}
