package blackboard.platform.monitor.thread.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.thread.ThreadDeadlockEvent;
import blackboard.platform.monitor.thread.ThreadMonitor;
import blackboard.platform.monitor.thread.ThreadMonitorListener;

/**
 * The thread monitor.
 */
public class ThreadMonitorImpl extends AbstractMonitor<ThreadDeadlockEvent, ThreadMonitorListener> implements ThreadMonitor
{
  /**
   * @return true when some listener wants to hear about deadlocks, so looking for them is worth it
   */
  public boolean isListeningForDeadlocks()
  {
    // Adding any listener makes this true; callers check it before searching for deadlocks.
    return isMonitoring();
  }

  @Override
  public void fireEvent( ThreadDeadlockEvent event, ThreadMonitorListener listener )
  {
    listener.deadlockDetected( event );
  }
}
