package blackboard.platform.monitor.task.impl;

import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.platform.monitor.task.TaskMonitor;
import blackboard.platform.monitor.task.TaskMonitorEvent;
import blackboard.platform.monitor.task.TaskMonitorListener;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;

/**
 * A task monitor; registers itself with the task monitor service when made.
 */
public class TaskMonitorImpl extends AbstractMonitor<TaskMonitorEvent, TaskMonitorListener> implements TaskMonitor
{
  /**
   * Each new instance joins the service's set, and the service hands out the first one registered.
   */
  public TaskMonitorImpl()
  {
    ( (TaskMonitorServiceImpl) TaskMonitorServiceFactory.getInstance() ).addMonitor( this );
  }

  /**
   * Tells the listeners that the system task with the key started.
   */
  public void handleSystemTaskStarted( String taskKey )
  {
    // No event is built when nobody listens.
    if ( isMonitoring() )
    {
      getMonitorSupport().fireEvent( new TaskMonitorEvent( this, taskKey, System.currentTimeMillis(), false ) );
    }
  }

  /**
   * Tells the listeners that the system task with the key, started at <code>startTime</code>,
   * completed.
   */
  public void handleSystemTaskCompleted( String taskKey, long startTime )
  {
    if ( isMonitoring() )
    {
      // The start time comes from the caller, so the elapsed time reported is measured from what
      // the caller passed.
      getMonitorSupport().fireEvent( new TaskMonitorEvent( this, taskKey, startTime, true ) );
    }
  }

  @Override
  public void fireEvent( TaskMonitorEvent event, TaskMonitorListener listener )
  {
    if ( event.isCompleted() )
    {
      listener.taskCompleted( event );
    }
    else
    {
      listener.taskStarted( event );
    }
  }
}
