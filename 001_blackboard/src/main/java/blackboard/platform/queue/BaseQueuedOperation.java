package blackboard.platform.queue;

import blackboard.db.ConnectionManager;
import blackboard.persist.BbPersistenceManager;
import blackboard.platform.intl.LocalizationUtil;
import blackboard.platform.queue.data.QueueTask;
import blackboard.platform.queue.persist.QueueTaskDbPersister;

import java.util.Calendar;

/**
 * Base for queued operations: keeps the task and the status set by execute.
 */
public abstract class BaseQueuedOperation implements QueuedOperation
{
  protected QueueTask _task = null;

  /**
   * Status a subclass reports when execute never sets one.
   */
  protected QueueTask.Status _status = QueueTask.Status.COMPLETE;

  public void init(QueueTask task)
  {
    _task = task;
    // Resets the status so an instance reused for another task does not keep the previous outcome.
    _status = QueueTask.Status.COMPLETE;
  }

  public QueueTask.Status getStatus()
  {
    return _status;
  }

  protected void setStatus(QueueTask.Status status)
  {
    _status = status;
  }

  public boolean isVisible()
  {
    return true;
  }

  public boolean isDeleteTaskImmediately()
  {
    return false;
  }

  public boolean isEmailEnabled()
  {
    return true;
  }

  public ConnectionManager.Priority getDatabasePriority()
  {
    // Null keeps the current database priority.
    return null;
  }

  public String getStatusSummary(String locale)
  {
    // Needs init to have been called; _task is null before that.
    return _task.getTitle(locale);
  }

  public String getStatusDetail(String locale)
  {
    // Stored results may be an embedded bundle string, resolved for the given locale.
    return LocalizationUtil.getEmbeddedBundleString(_task.getPersistentResults(), locale);
  }

  /**
   * An interrupted task cannot be resumed; it is marked INCOMPLETE.
   */
  public void recoverDuringStartup(QueuedTaskManager.InternalQueueTask intTask) throws Exception
  {
    QueueTask task = intTask.getQueueTask();
    // Status and end date are set before persisting, so the row is saved in its end state.
    task.setStatus(QueueTask.Status.INCOMPLETE);
    task.setEndDate(Calendar.getInstance());
    // The persister comes from the task's own virtual installation, not the current one.
    BbPersistenceManager bbPm = BbPersistenceManager.getInstance(intTask.getVirtualInstallation());
    ((QueueTaskDbPersister) bbPm.getPersister(QueueTaskDbPersister.TYPE)).persist(task);
  }

  /**
   * Loads a localized string from the requested bundle, as QueuedTaskManager does.
   */
  protected static String buildString(String locale, String bundle, String key)
  {
    return QueuedTaskManager.buildString(locale, bundle, key);
  }

  /**
   * Loads a localized string from the requested bundle, formatted with the given arguments.
   */
  protected static String buildString(String locale, String bundle, String key, Object[] args)
  {
    return QueuedTaskManager.buildString(locale, bundle, key, args);
  }
}
