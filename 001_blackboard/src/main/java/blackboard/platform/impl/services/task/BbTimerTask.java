package blackboard.platform.impl.services.task;

import blackboard.platform.log.LogServiceFactory;

import java.util.TimerTask;

/**
 * BbTimerTask is an extended implementation of java.util.TimerTask.
 *
 * It adds the following methods:
 * <br/><br/>
 * <pre>
 *     public void init(TaskDescriptor);        // LifeCycle method - called when the task is created from its descriptor.
 *     public void registerTask();              // Call to register with TaskManagerService
 *     public void unregisterTask();            // Call to unregister with TaskManagerService
 *     protected String getRegisteredTaskName(); // Must be overridden to provide the task's registration key.
 * </pre>
 * <br/><br/>
 * Registering:
 * <br/><br/>
 * To register, just call <pre>xxxTask.registerTask()</pre> where xxxTask is an object instantiated from
 * a BbTimerTask.  The delay and period of the task come from getRegisterTaskDelay() and
 * getRegisterTaskPeriod(); override them to supply your own values.
 * <p/><p/>
 * To register AND override the TaskDescriptor instantiation, override registerTask().  Also see the example below.
 * <p/>
 * <pre>
 * Code example with override:
 *
 * public class SCTUpdateTask extends BbTimerTask
 * {
 *   public void init(TaskDescriptor o)    // from LifeCycle interface
 *   {
 *   }
 *
 *   public void registerTask() throws TaskException    // Override registerTask
 *   {
 *     super.registerTask();                        // Call super's behavior
 *   }
 *
 *   protected String getRegisteredTaskName()
 *   {
 *     return SCT_TASK;
 *   }
 *
 *   protected long getRegisterTaskPeriod()
 *   {
 *     return SCT_PERIOD;
 *   }
 * }
 *
 * SCTUpdateTask task = new SCTUpdateTask();
 * task.registerTask();
 * </pre>
 *
 * If you have Calendar vs an initial delay, run() can check the calendar to execute only if a scheduled time has passed.
 *
 */
public abstract class BbTimerTask extends TimerTask
{
  /**
   * LifeCycle method called prior to the run() method. Failure of init should result in an exception thrown.
   *
   * @param taskParams TaskDescriptor with properties as passed within the task configuration.
   */
  public abstract void init(TaskDescriptor taskParams);

  /**
   * Registers the task with the TaskManagerService for scheduled execution.
   * @throws TaskException if an error occurs during registration.
   */
  public void registerTask() throws TaskException
  {
    // A missing task manager makes registration a silent no-op; the failure is only logged by
    // getSafeTaskManagerService, so callers cannot tell it was skipped.
    TaskManagerService tm = getSafeTaskManagerService();
    if(null != tm) {
      TaskDescriptor td = new TaskDescriptor();
      // The descriptor carries this already-built instance, so getTimerTask returns it directly
      // and init is not called on this path.
      td.setTimerTask(this);
      td.setClassName(this.getClass().getName());
      // Subclasses must override getRegisteredTaskName and getRegisterTaskPeriod, or registration
      // throws a RuntimeException here before anything is registered.
      td.setKey(getRegisteredTaskName());
      // Delay defaults to 0 ms, meaning the first run is scheduled immediately unless overridden.
      td.setDelay(getRegisterTaskDelay());     // in msec
      td.setPeriod(getRegisterTaskPeriod()); // in msec
      tm.registerTask(td);
    }
  }


  /**
   * Unregisters this task from the TaskManagerService.
   */
  public void unregisterTask()
  {
    TaskManagerService tm = getSafeTaskManagerService();
    if(null != tm)
    {
      // Unregistering uses the same key as registration, so getRegisteredTaskName must return a
      // stable value for the life of the task.
      tm.unRegisterTask(getRegisteredTaskName());
    }
  }

  /**
   * Retrieve a reference to the task manager safely,
   * i.e. a warning is logged and null is returned if the
   * operation cannot be completed.
   *
   * @return TaskManagerService, or null
   */
  private TaskManagerService getSafeTaskManagerService()
  {
    // Only RuntimeException is absorbed; the caller sees null instead of an exception and must
    // check for it.
    try {
      return TaskManagerServiceFactory.getInstance();
    } catch (RuntimeException e) {
      LogServiceFactory.getInstance().logWarning("Unable to retrieve task manager", e);
      return null;
    }
  }

  /**
   * Returns the registered task's lookup key. Subclasses must override this;
   * the default implementation throws a RuntimeException.
   *
   * @return String registered task name.
   */
  protected String getRegisteredTaskName()
  {
    throw new RuntimeException("Method not implemented");
  }

  /**
   * Subclasses should override this method to control the task's schedule delay
   * @return Delay in milliseconds
   */
  protected long getRegisterTaskDelay()
  {
    return 0;
  }
  /**
   * Subclasses should override this method to control the task's schedule period
   * @return Period in milliseconds
   */
  protected long getRegisterTaskPeriod()
  {
    throw new RuntimeException("Method not implemented");
  }
}
