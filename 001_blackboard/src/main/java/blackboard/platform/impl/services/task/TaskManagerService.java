/*
 * Schedules and runs background tasks read from a configured task file, each on its own daemon
 * java.util.Timer keyed by the task key. serviceInit parses the descriptors and passes each one
 * through registerTask. registerTask resolves schedule values from the admin registry or from the
 * descriptor's own properties, wraps the task in a TimerTaskProxy and schedules it. The proxy
 * records last-started and last-completed times in static maps it shares with the service, and the
 * getters read them back. Tasks can also be run on demand, either synchronously or in a new
 * thread, and unregistered, which cancels the task and its timer.
 */
package blackboard.platform.impl.services.task;

import blackboard.base.InitializationException;
import blackboard.data.registry.AdminSystemRegistryEntry;
import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;
import blackboard.persist.registry.AdminSystemRegistryEntryDbLoader;
import blackboard.platform.CorePlatformService;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.impl.MonitorUtil;
import blackboard.platform.monitor.task.TaskMonitorServiceFactory;
import blackboard.platform.monitor.task.impl.TaskMonitorImpl;
import blackboard.platform.service.ServiceManager;
import blackboard.util.CalendarUtil;
import blackboard.util.ExceptionUtil;
import blackboard.util.StringUtil;

import com.newrelic.api.agent.NewRelic;
import com.newrelic.api.agent.Trace;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class TaskManagerService implements CorePlatformService, SingletonService
{
  /**
   * Must run before any other method: it creates the maps that registration, the getters and the
   * proxies use. Because those maps are static, a second init replaces them, and any proxies still
   * scheduled write into the new maps.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void serviceInit(ConfigurationService config) throws InitializationException {
    _taskTable = new Hashtable<String,TaskWrapper>();
    _timerByKey = new ConcurrentHashMap<String, Timer>();
    _lastStartedByKey = new ConcurrentHashMap<String, Calendar>();
    _lastCompletedByKey = new ConcurrentHashMap<String, Calendar>();
    _serviceStarted = Calendar.getInstance();

    // The configured file is parsed into descriptors, and the first descriptor that fails to
    // register aborts initialization with an InitializationException.
    File taskConfig = config.getConfiguredFile("blackboard.service.taskmanager.param.config", true);
    List<TaskDescriptor> tasks = TaskDescriptor.parseConfigFile(taskConfig);
    try
    {
      registerTimerTasks(tasks);
    }
    catch(TaskException exc)
    {
      throw new InitializationException("Failed to initialize TaskManagerService.", exc);
    }

    // Logging happens only after every task has registered, so a failed init never logs a
    // configuration.
    logCurrentConfiguration(tasks);
  }

  private void logCurrentConfiguration(List<TaskDescriptor> tasks)
  {
    ServiceManager serviceMgr = ServiceManager.Factory.getInstance();
    if(!serviceMgr.isVerboseLoggingEnabled())
      return;

    // One row per task: its class name followed by all of its properties.
    List<String> configRows = new ArrayList<String>();
    for(TaskDescriptor task : tasks)
    {
      List<String> rows = new ArrayList<String>();
      for(Map.Entry<?,?> entry : task.getTaskProperties().entrySet())
      {
        rows.add(entry.getKey() + "=" + entry.getValue());
      }

      configRows.add(task.getClassName() + " = {" + StringUtil.join(rows, ", ") + "}");
    }

    // Sorting gives a stable order, since a task's properties are listed in Properties hash order.
    Collections.sort(configRows);
    serviceMgr.logConfiguration(
        "TaskManagerService: Registered tasks", configRows);
  }

  private void registerTimerTasks(List<TaskDescriptor> taskList) throws TaskException
  {
    for (TaskDescriptor task : taskList)
    {
      registerTask(task);
    }
  }

  /**
   * Synchronized so that the duplicate check, the scheduling and the table insert happen as one
   * step for concurrent callers.
   */
  public synchronized void registerTask(TaskDescriptor t) throws TaskException
  {
    // A duplicate key is not an error: it only logs a warning, and the first registration and its
    // schedule stay in force.
    if(_taskTable.containsKey(t.getKey()))
    {
      LogServiceFactory.getInstance().logWarning("An instance of " +
          t.getKey() + " has already been registered.");
      return;
    }

    try
    {
      TimerTask timerTask;
      TaskDescriptor taskDescriptor = t;
      Properties props = taskDescriptor.getTaskProperties();
      // When a descriptor has both database and XML schedule keys, only the database keys are
      // reviewed and the XML ones are ignored.
      if(props.containsKey(SYSTEM_REGISTERED_DELAY) || props.containsKey(SYSTEM_REGISTERED_PERIOD))
      {
          reviewDbScheduleProperties(taskDescriptor);
      }
      else if(props.containsKey(XML_REGISTERED_DELAY) || props.containsKey(XML_REGISTERED_PERIOD))
      {
        reviewXmlScheduleProperties(taskDescriptor);
      }
      TimerTask tt = taskDescriptor.getTimerTask();
      // A backend-only task in a non-backend JVM is neither scheduled nor put in the table.
      // findTaskDescriptor therefore returns null for it, and registering it again triggers no
      // duplicate warning.
      if(!BackendProcessUtil.isBackendProcessor() && BackendProcessUtil.isBackendProcess(tt.getClass()))
      {
        //Don't schedule to this JVM.
        return;
      }
      timerTask = new TimerTaskProxy(tt, taskDescriptor);
      scheduleTask(t, timerTask);

      // The table entry is added only after scheduling succeeds, so a failed registration leaves
      // no entry behind. A task skipped by scheduleTask, for example one with a negative period,
      // is still recorded.
      _taskTable.put(t.getKey(), new TaskWrapper(t, (TimerTaskProxy) timerTask));
    }
    catch(Exception exc)
    {
      // Every failure, including registry lookups and number or time parsing, reaches the caller
      // as a TaskException.
      throw new TaskException(exc);
    }
  }

  /**
   * Each database property holds a registry key, not a schedule value; the value is loaded from
   * that admin registry entry.
   */
  private void reviewDbScheduleProperties(TaskDescriptor td) throws PersistenceException
  {

    DatabaseContainer container = DatabaseContainer.getNamedInstance(BbDatabase.getAdminInstanceName());
    BbPersistenceManager dbPm = null;
    try
    {
      dbPm = BbPersistenceManager.getInstance(container);
    }
    catch(InitializationException ie)
    {
      throw new PersistenceException("Failed to retrieve PersistenceManager", ie);
    }
    AdminSystemRegistryEntryDbLoader loader = (AdminSystemRegistryEntryDbLoader)dbPm.getLoader("AdminSystemRegistryEntryDbLoader");
    Properties props = td.getTaskProperties();

    // Period is stored in hours and becomes milliseconds: "24" gives 24*60*60*1000 = 86,400,000.
    // An empty registry value clears the period, which makes the task run once.
    if(props.containsKey(SYSTEM_REGISTERED_PERIOD))
    {
      String value = props.getProperty(SYSTEM_REGISTERED_PERIOD);
      AdminSystemRegistryEntry entry = loader.loadByKey(value);
      value = entry.getValue();
      if(StringUtil.isEmpty(value))
      {
        td.setPeriod(null);
      }
      else
      {
        //the period is stored in hours
        td.setPeriod(Long.parseLong(value) * 60 * 60 * 1000);
      }
    }
    // Period must be handled first because the delay's day shift reads it; a delay with no period
    // gets no day shift.
    if(props.containsKey(SYSTEM_REGISTERED_DELAY))
    {
      String value = props.getProperty(SYSTEM_REGISTERED_DELAY);
      AdminSystemRegistryEntry entry = loader.loadByKey(value);
      value = entry.getValue();
      if(StringUtil.isEmpty(value))
      {
        td.setDelay(null);
      }
      else
      {
        // The parsed "H:mm" value keeps its hour and minute and takes today's date. Worked
        // example: "2:30" with a 48-hour period gives 48/24 = 2 days, so the first run is at 2:30
        // two days from today. A 36-hour period truncates to 1 day.
        Calendar now = Calendar.getInstance();
        //the delay is a time of day; the first run is today at that time, shifted by the period's whole days.
        Calendar cal = CalendarUtil.stringToCalendar(value, "H:mm");
        cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        // The period is a Long in milliseconds; it is divided down to whole days and cast to int.
        Integer days = td.getPeriod() == null ? 0 : (int)(td.getPeriod() / 1000 / 60 / 60 / 24);
        cal.add(Calendar.DAY_OF_YEAR, days);
        td.setCalendar(cal);
      }
    }
  }

  /**
   * Does the same as reviewDbScheduleProperties, but the values come straight from the
   * descriptor's properties rather than through the registry.
   */
  private void reviewXmlScheduleProperties(TaskDescriptor td)
  {
    Properties props = td.getTaskProperties();
    if(props.containsKey(XML_REGISTERED_PERIOD))
    {
      String value = props.getProperty(XML_REGISTERED_PERIOD);
      if(value == null || value.length() == 0)
      {
        td.setPeriod(null);
      }
      else
      {
        //the period is stored in hours
        td.setPeriod(Long.parseLong(value) * 60 * 60 * 1000);
      }
    }
    if(props.containsKey(XML_REGISTERED_DELAY))
    {
      String value = props.getProperty(XML_REGISTERED_DELAY);
      if(value == null || value.length() == 0)
      {
        td.setDelay(null);
      }
      else
      {
        Calendar now = Calendar.getInstance();
        //the delay is a time of day; the first run is today at that time, shifted by the period's whole days.
        Calendar cal = CalendarUtil.stringToCalendar(value, "H:mm");
        cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
        cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
        cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
        Integer days = td.getPeriod() == null ? 0 : (int)(td.getPeriod() / 1000 / 60 / 60 / 24);
        cal.add(Calendar.DAY_OF_YEAR, days);
        td.setCalendar(cal);
      }
    }
  }

  /**
   * A negative period disables the schedule entirely. When both a calendar and a delay are set,
   * the calendar wins.
   */
  private void scheduleTask(TaskDescriptor td, TimerTask task)
  {
    if(td.getPeriod() != null && td.getPeriod().longValue() < 0)
    {
      return;
    }

    // Random initialization replaces any calendar set by the review methods with a random time
    // inside the configured range.
    if (td.isRandomInitialization())
    {
      updateRandomCalendarTaskDescriptor(td);
    }

    Timer timer = getTimerByKey(td.getKey());
    if(td.getCalendar() != null && td.getPeriod() == null)
    {
      // java.util.Timer runs a task at once if its start time has already passed. With
      // scheduleAtFixedRate it also runs the missed periods back to back to catch up.
      timer.schedule(task, td.getCalendar().getTime());
    }
    else if(td.getCalendar() != null && td.getPeriod() != null)
    {
      // Fixed delay measures each period from the end of the previous run, while fixed rate keeps
      // to the original start time.
      if(td.isFixedDelay())
        timer.schedule(task, td.getCalendar().getTime(), td.getPeriod().longValue());
      else
        timer.scheduleAtFixedRate(task, td.getCalendar().getTime(), td.getPeriod().longValue());
    }
    else if(td.getPeriod() == null)
    {
      // With no calendar and no period, the task runs once after delay milliseconds.
      timer.schedule(task, td.getDelay().longValue());
    }
    else
    {
      if(td.isFixedDelay())
        timer.schedule(task, td.getDelay().longValue(), td.getPeriod().longValue());
      else
        timer.scheduleAtFixedRate(task, td.getDelay().longValue(), td.getPeriod().longValue());

    }
  }

  /**
   * Sets the calendar to today at a random time between the "time.range.start" and
   * "time.range.end" properties, both in "HH:mm". Seconds and milliseconds keep their current
   * values.
   */
  private void updateRandomCalendarTaskDescriptor(TaskDescriptor td)
  {
    if(!td.isRandomInitialization())
      return;

    Calendar calMin = Calendar.getInstance();
    Calendar calMax = Calendar.getInstance();
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

    try
    {
      /* Now apply the range of the hour and minute */
      Calendar chk = Calendar.getInstance();
      // A missing property makes parse fail. That failure, like a malformed time, is caught below.
      chk.setTime(sdf.parse(td.getTaskProperties().getProperty("time.range.start")));
      calMin.set(Calendar.HOUR_OF_DAY, chk.get(Calendar.HOUR_OF_DAY));
      calMin.set(Calendar.MINUTE, chk.get(Calendar.MINUTE));
      chk = Calendar.getInstance();
      chk.setTime(sdf.parse(td.getTaskProperties().getProperty("time.range.end")));
      calMax.set(Calendar.HOUR_OF_DAY, chk.get(Calendar.HOUR_OF_DAY));
      calMax.set(Calendar.MINUTE, chk.get(Calendar.MINUTE));
    }
    catch(Exception exc)
    {
      // On failure the descriptor's calendar is left unchanged, so scheduling goes ahead with
      // whatever the review step set.
      LogServiceFactory.getInstance().logError("Could not schedule:" + td.getClassName(), exc);
      return;
    }

    td.setCalendar(CalendarUtil.getRandomDateInRange(calMin, calMax));
  }

  /**
   * Creates a timer on first use for each key. The timer is a daemon, so it does not keep the JVM
   * alive. Because there is one timer per key, a slow task never delays another key's tasks.
   */
  private Timer getTimerByKey(String key)
  {
    Timer timer = _timerByKey.get(key);
    if(timer == null)
    {
      timer = new Timer("bb-tasks: " + key, true);
      _timerByKey.put(key, timer);
    }
    return timer;
  }

  @Override
  public Class<?> getServiceInterface()
  {
    return TaskManagerService.class;
  }

  /**
   * Cancelling a timer discards its pending runs but lets a run already in progress finish. The
   * monitor is closed only after all timers have been cancelled.
   */
  @Override
  public void serviceShutdown()
  {
    for(Timer timer : _timerByKey.values())
    {
      timer.cancel();
    }
    MonitorUtil.closeMonitor(
        TimerTaskProxy.getMonitor(), TaskMonitorServiceFactory.getInstance());
  }

  @Override
  public void serviceStartup() {
  }

  public Calendar getLastStartedByKey(String key)
  {
    return _lastStartedByKey.get(key);
  }

  public Calendar getLastCompletedByKey(String key)
  {
    return _lastCompletedByKey.get(key);
  }

  public Calendar getServiceStarted()
  {
    return _serviceStarted;
  }

  /**
   * Returns a snapshot copy, so later registrations and removals do not change a list already
   * handed out.
   */
  public Collection<TaskDescriptor> getRegisteredTasks()
  {
    List<TaskDescriptor> result = new ArrayList<TaskDescriptor>();
    for(TaskWrapper wrapper : _taskTable.values())
    {
      result.add(wrapper.getDescriptor());
    }
    return Collections.unmodifiableCollection(result);
  }

  public TaskDescriptor getTaskDescriptor(String taskKey)
  {
    return findTaskDescriptor(taskKey);
  }

  /**
   * Runs the task within the calling thread.  Failures are logged, not rethrown.
   * <p/>
   * While the task runs, the descriptor's delay and period are temporarily set to 0 and
   * a fresh timer task is used; the original schedule values are restored afterwards.
   *
   * @param taskName The TaskDescriptor's name.
   */
  public void runTaskSynchronously(String taskName)
  {
    // An unknown or unregistered name is ignored silently.
    TaskDescriptor task = findTaskDescriptor(taskName);
    if(null == task)
      return;

    try
    {
      Long period = task.getPeriod();
      Long delay = task.getDelay();
      TimerTask oldTimerTask = task.getTimerTask();
      try
      {
        // The descriptor is shared with its scheduled proxy, so while this runs, the schedule
        // values it reads are zero.
        task.setPeriod(0L);
        task.setDelay(0L);
        task.setTimerTask(null);
        // Clearing the task first is meant to make getTimerTask return a new instance, and it runs
        // through a proxy, so timing and monitor tracking still apply.
        new TimerTaskProxy(task.getTimerTask(), task).run();
      }
      /* restore the schedule */
      finally
      {
        // Restoring happens in finally, so the schedule survives even if the run throws.
        task.setPeriod(period);
        task.setDelay(delay);
        task.setTimerTask(oldTimerTask);
      }
    }
    catch(TaskException e)
    {
      LogServiceFactory.getInstance().logError("Task execution failed", e);
    }
  }

  /**
   * This method will execute a task in a new thread, possibly overlapping with scheduled runs.
   *
   * @param taskName The TaskDescriptor's name.
   */
  public boolean forceRunTask(String taskName)
  {
    TaskDescriptor task = findTaskDescriptor(taskName);
    if(null == task)
      return false;

    try
    {
      // The raw timer task runs here, not a proxy. So no last-started or last-completed times are
      // recorded, no monitor events fire and no database priority is set.
      Thread t = new Thread(task.getTimerTask(), "TaskDescriptor for " + taskName);
      t.start();
      return true;
    }
    catch(TaskException e)
    {
      LogServiceFactory.getInstance().logError("Task execution failed", e);
      return false;
    }
  }

  private TaskDescriptor findTaskDescriptor(String taskName)
  {
    TaskWrapper wrapper = _taskTable.get(taskName);
    if(null == wrapper)
      return null;

    return wrapper.getDescriptor();
  }

  /**
   * Removal is keyed by the same name used at registration.
   */
  public void unRegisterTask(String taskName)
  {
    TaskWrapper wrapper = _taskTable.get(taskName);
    if (null == wrapper)
    {
        return;
    }

    try
    {
      // cancel all executions of this task in the Timer.
      wrapper.getProxy().cancel();

      // cancel the task's timer task
      wrapper.getDescriptor().getTimerTask().cancel();

      // Timers are per key, so cancelling this timer stops only this task, and removing it lets a
      // later registration create a new timer.
      String timerKey = wrapper.getDescriptor().getKey();
      Timer timer = _timerByKey.get(timerKey);
      if(null != timer)
      {
        timer.cancel();
        _timerByKey.remove(timerKey);
      }

      _taskTable.remove(taskName);
    }
    catch(Exception e)
    {
      // If any cancel step throws, the error is only logged and the table entry stays, so the task
      // still looks registered.
      LogServiceFactory.getInstance().logError("Failure encountered canceling task", e);
    }

  }
  
  /**
   * Wraps each scheduled task to track its timing and set the database priority. It is a static
   * class, so it reaches the service's timing data only through the static maps.
   */
  private static class TimerTaskProxy extends TimerTask
  {
    private TimerTaskProxy(TimerTask task, TaskDescriptor td)
    {
      _task = task;
      _td = td;
      // The monitor is one static instance shared by all proxies and created lazily by the first
      // proxy. serviceShutdown reads it through getMonitor.
      if(null == _monitor)
      {
        _monitor = new TaskMonitorImpl();
      }
    }
    
    @Override
    @Trace(dispatcher=true)
    public void run()
    {
      NewRelic.setTransactionName("Job", "bb-task: " + _td.getKey());
      long startTime = System.currentTimeMillis();
      try
      {
        // The priority is set on the current thread's connection and cleared in the inner finally,
        // so a pooled timer thread does not keep it after the task ends.
        if(_td.getDbPriority() != null)
        {
          LogServiceFactory.getInstance().logInfo("Running task [" + _td.getKey() +
              "] at priority: " + _td.getDbPriority());          
          ConnectionManager.getDefaultInstance().setThreadPriority(_td.getDbPriority());                    
        }
        try
        {
          // A descriptor with a null key never runs its task and records no times.
          if(_td.getKey() != null)
          {
            _lastStartedByKey.put(_td.getKey(), Calendar.getInstance());
            _monitor.handleSystemTaskStarted(_td.getKey());
            _task.run();
          }
        }
        finally
        {
          if(_td.getDbPriority() != null)
          {
            LogServiceFactory.getInstance().logInfo("Resetting query priority for task [" + 
                _td.getKey() + "]");
            ConnectionManager.getDefaultInstance().clearDatabasePriority();
          }
        }
      }
      catch(Throwable t)
      {
        // Catching Throwable keeps an exception from reaching the Timer thread. An uncaught
        // exception there would end that thread and cancel every later run on the timer.
        LogServiceFactory.getInstance().logError("Task failed", t);
        ExceptionUtil.checkForThreadDeath(t);
      }
      finally
      {
        // Completion is recorded even after a failure, so a completed time alone does not mean the
        // run succeeded.
        if(_td.getKey() != null)
        {
          _lastCompletedByKey.put(_td.getKey(), Calendar.getInstance());
          _monitor.handleSystemTaskCompleted(_td.getKey(), startTime);
        }
      }
    }
    
    private final TimerTask _task;
    private final TaskDescriptor _td;
    private static TaskMonitorImpl _monitor = null;
    
    public static TaskMonitorImpl getMonitor()
    {
      return _monitor;
    }
  }

  /**
   * Pairs a descriptor with the proxy that was scheduled for it, so unRegisterTask can cancel the
   * exact instance held by the timer.
   */
  private static class TaskWrapper
  {
    private final TaskDescriptor _descriptor;
    private final TimerTaskProxy _proxy;

    public TaskWrapper(TaskDescriptor descriptor, TimerTaskProxy proxy)
    {
      _descriptor = descriptor;
      _proxy = proxy;
    }

    public TaskDescriptor getDescriptor()
    {
      return _descriptor;
    }

    public TimerTaskProxy getProxy()
    {
      return _proxy;
    }
  }

  /**
   * These maps are static so that the static TimerTaskProxy can update them; the getters read them
   * per key.
   */
  private static Map<String, Timer> _timerByKey;
  private static Map<String, Calendar> _lastStartedByKey;
  private static Map<String, Calendar> _lastCompletedByKey;
  private static Calendar _serviceStarted;
  /**
   * Keyed by task key; entries are added by registerTask and removed by unRegisterTask.
   */
  private Map<String, TaskWrapper> _taskTable;
  /**
   * The database keys take precedence over the XML keys in registerTask.
   */
  private static final String SYSTEM_REGISTERED_DELAY = "db.registered.delay";
  private static final String SYSTEM_REGISTERED_PERIOD = "db.registered.period";
  private static final String XML_REGISTERED_DELAY = "xml.registered.delay";
  private static final String XML_REGISTERED_PERIOD = "xml.registered.period";
}
