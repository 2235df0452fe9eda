package blackboard.platform.queue;

import blackboard.platform.queue.data.QueueTask;

/**
 * Stands in for a task type with no registered operation: the task ends with errors.
 */
public class NullQueuedOperation extends BaseQueuedOperation
{
  public String getTypeCode()
  {
    // Empty because it handles every unregistered type, not one code.
    return "";
  }

  public String getDisplayName()
  {
    return "";
  }

  @Override
  public boolean isVisible()
  {
    // Hidden, and no email is sent, for tasks that cannot run.
    return false;
  }

  @Override
  public boolean isEmailEnabled()
  {
    return false;
  }

  public String execute()
  {
    // Any task it runs ends with errors.
    _status = QueueTask.Status.COMPLETE_ERRORS;
    // Before init the message reads "... task type null".
    return "No queued operation is registered for task type " + (_task == null ? null : _task.getType());
  }
}
