package blackboard.platform.monitor.task;

import blackboard.platform.monitor.SingletonMonitor;

/**
 * Monitors background work: long running tasks run in the thread pool and system timer tasks.
 */
public interface TaskMonitor extends SingletonMonitor<TaskMonitorListener>
{
}
