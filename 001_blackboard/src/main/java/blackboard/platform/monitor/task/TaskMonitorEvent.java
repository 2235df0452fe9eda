package blackboard.platform.monitor.task;

import blackboard.platform.monitor.MonitorEvent;

/**
 * A monitored task started or completed. Completion events carry how long the task ran.
 */
public class TaskMonitorEvent extends MonitorEvent<TaskMonitor>
{
  private static final long serialVersionUID = 1L;

  private final String _taskName;
  private final long _startTime;
  private final boolean _completed;

  /**
   * @param startTime when the task started (for a completion event), in milliseconds
   * @param completed true for the completion of the task, false for its start
   */
  public TaskMonitorEvent( TaskMonitor monitor, String taskName, long startTime, boolean completed )
  {
    super( monitor );
    _taskName = taskName;
    _startTime = startTime;
    _completed = completed;
  }

  public String getTaskName()
  {
    return _taskName;
  }

  public long getStartTime()
  {
    return _startTime;
  }

  public boolean isCompleted()
  {
    return _completed;
  }

  /**
   * @return how long the task ran, in milliseconds; 0 for a start event
   */
  public long getElapsedTime()
  {
    // Measured up to the event's timestamp: start 1000 and timestamp 1250 give 250. Start events
    // give 0 whatever their start time.
    return _completed ? getTimestamp() - _startTime : 0;
  }
}
