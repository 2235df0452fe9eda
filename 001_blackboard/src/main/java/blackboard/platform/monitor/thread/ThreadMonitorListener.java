package blackboard.platform.monitor.thread;

import blackboard.platform.monitor.MonitorListener;

/**
 * Is told about deadlocked threads.
 */
public interface ThreadMonitorListener extends MonitorListener
{
  /**
   * Each event carries the information of one deadlocked thread.
   */
  void deadlockDetected( ThreadDeadlockEvent event );
}
