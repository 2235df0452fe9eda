package blackboard.platform.monitor.thread;

import blackboard.platform.monitor.MonitorEvent;

import java.lang.management.ThreadInfo;

/**
 * A thread found deadlocked.
 */
public class ThreadDeadlockEvent extends MonitorEvent<ThreadMonitor>
{
  private static final long serialVersionUID = 1L;

  /**
   * Transient: a serialized and restored event has no thread information.
   */
  private final transient ThreadInfo _threadInfo;

  public ThreadDeadlockEvent( ThreadMonitor monitor, ThreadInfo threadInfo )
  {
    super( monitor );
    _threadInfo = threadInfo;
  }

  /**
   * @return the state of the deadlocked thread, with the lock it waits for and its owner
   */
  public ThreadInfo getThreadInfo()
  {
    return _threadInfo;
  }
}
