package blackboard.platform.course;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.RowHandler;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.external.ExternalQueryFactory;
import blackboard.persist.impl.external.ExternalSelectQuery;
import blackboard.platform.impl.services.task.TaskException;
import blackboard.platform.impl.services.task.TaskManagerService;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.log.LogServiceFactory;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Task that calculates the disk usage taken up by each inactive course.
 */
@SuppressWarnings("serial")
public class FullDiskUsageTask extends DiskUsageTask 
{
  /**
   * Same id as the registered task name; isRunning, start and execute all depend on it.
   */
  private static final String TASK_ID = "bb.full.disk_usage";
  private static final String LOCK_ID = "bb.full.disk.usage.task";
  
  /**
   * Constructor
   */
  public FullDiskUsageTask()
  {
    super(LOCK_ID);
    // Set here because the task is registered on demand and may execute before init has set the
    // log.
    _log = LogServiceFactory.getInstance().getDefaultLog();    
  }
  
  /**
   * @return boolean (true if the task is registered)
   */
  public boolean isRunning()
  {
    // The task is unregistered after each run, so a registered descriptor means a run is pending
    // or in progress.
    return null != TaskManagerServiceFactory.getInstance().getTaskDescriptor(TASK_ID);
  }

  /**
   * Register a task to execute immediately
   * @throws TaskException
   */
  public void start() throws TaskException
  {
    registerTask();
    // Registration must come first, because a force run needs an existing descriptor for this id.
    TaskManagerServiceFactory.getInstance().forceRunTask(TASK_ID);
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public void execute() throws Exception
  {
    try
    {
      super.execute();
    }
    finally
    {
      TaskManagerService tm = TaskManagerServiceFactory.getInstance();
      // The finally block unregisters even when the run fails, so start can register the task
      // again afterwards.
      tm.unRegisterTask(TASK_ID);
    }
  }

  /**
   * Get the list of courses that were not active within the configured number of days
   * @throws PersistenceException
   */
  @Override
  protected List<String> getCourses() throws PersistenceException
  {
    final ExternalSelectQuery query = ExternalQueryFactory.getInstance().loadSelect(
        "diskusage/course_activity/diskusage.course_inactive_within_N_days");
    // Uses the same day window as the active task, so the two runs together cover active and
    // inactive courses.
    query.setValue("num_of_days", DiskUsageTask.getActiveDays());

    final List<String> inactiveCourses = new ArrayList<String>();

    query.setRowHandler(new RowHandler()
    {
      public Object processRow(SelectQuery q, ResultSet rst) throws SQLException, PersistenceException
      {
        inactiveCourses.add(rst.getString(1));
        return null;
      }
    });
    query.run();

    return inactiveCourses;
  }
  
  /**
   * {@inheritDoc} 
   */
  @Override
  protected String getRegisteredTaskName()
  {
    return TASK_ID;
  }
  
  /**
   * The task is forced to run on start, so the period is set to the maximum.
   */
  @Override
  protected long getRegisterTaskPeriod()
  {
    // The maximum period means the task never fires again on a schedule; it only runs through the
    // force run in start.
    return Long.MAX_VALUE;
  }
}
