package blackboard.platform.queue;

import blackboard.db.ConnectionManager;
import blackboard.platform.queue.data.QueueTask;

/**
 * An operation run by the QueuedTaskManager for tasks of one type code. Implementations are
 * registered at the extension point "blackboard.platform.queuedOperation".
 */
public interface QueuedOperation
{
  /**
   * The type code stored in QueueTask.getType() of the tasks this operation runs.
   */
  public String getTypeCode();

  /**
   * Name of the operation shown for its tasks.
   */
  public String getDisplayName();

  /**
   * Whether tasks of this type are shown to users.
   */
  public boolean isVisible();

  /**
   * Gives the task to run next.
   */
  public void init(QueueTask task);

  /**
   * Runs the task given to init and returns its results.
   */
  public String execute() throws Exception;

  /**
   * The status of the task after execute.
   */
  public QueueTask.Status getStatus();

  /**
   * True when the task row is deleted after execute instead of being kept with its results.
   */
  public boolean isDeleteTaskImmediately();

  /**
   * True when the initiating user is emailed once the task completes.
   */
  public boolean isEmailEnabled();

  /**
   * Short status text for the given locale, shown with the task.
   */
  public String getStatusSummary(String locale);

  /**
   * Longer status text for the given locale, such as the task's results.
   */
  public String getStatusDetail(String locale);

  /**
   * The database priority the task runs at; null keeps the current priority.
   */
  public ConnectionManager.Priority getDatabasePriority();

  /**
   * Called at start-up for a task this node left ASSIGNED or RUNNING.
   */
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask task) throws Exception;
}
