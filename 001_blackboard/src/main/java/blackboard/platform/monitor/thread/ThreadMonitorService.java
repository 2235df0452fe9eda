package blackboard.platform.monitor.thread;

import blackboard.platform.monitor.MonitorService;

import java.lang.management.ThreadInfo;
import java.util.List;

/**
 * Gives the thread monitor, and finds deadlocked threads.
 */
public interface ThreadMonitorService extends MonitorService<ThreadMonitor>
{
  /**
   * Finding deadlocked threads fires nothing to this monitor's listeners.
   */
  ThreadMonitor getMonitor();

  /**
   * @return the threads that are deadlocked waiting for object monitors or synchronizers
   */
  List<ThreadInfo> getDeadlockedThreads();
}
