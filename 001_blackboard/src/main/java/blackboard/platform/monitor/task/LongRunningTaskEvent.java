package blackboard.platform.monitor.task;

/**
 * A long running task of the thread pool started or completed.
 */
public class LongRunningTaskEvent extends TaskMonitorEvent
{
  private static final long serialVersionUID = 1L;

  /**
   * The task started now.
   */
  public LongRunningTaskEvent( TaskMonitor monitor, Object task )
  {
    this( monitor, task, System.currentTimeMillis(), false );
  }

  public LongRunningTaskEvent( TaskMonitor monitor, Object task, long startTime, boolean completed )
  {
    // The task is named by its string form; a null task is named "null".
    super( monitor, String.valueOf( task ), startTime, completed );
  }
}
