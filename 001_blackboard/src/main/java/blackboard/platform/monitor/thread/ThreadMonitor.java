package blackboard.platform.monitor.thread;

import blackboard.platform.monitor.SingletonMonitor;

/**
 * Monitors the threads of the application server; tells its listeners about deadlocked threads.
 */
public interface ThreadMonitor extends SingletonMonitor<ThreadMonitorListener>
{
}
