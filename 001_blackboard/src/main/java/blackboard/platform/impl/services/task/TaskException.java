package blackboard.platform.impl.services.task;

/**
 * A scheduled task could not be created or registered.
 */
public class TaskException extends Exception
{
  /**
   * Fixed serialization version; changing it breaks reading of earlier serialized forms.
   */
  private static final long serialVersionUID = 1L;

  public TaskException(String msg)
  {
    super(msg);
  }

  public TaskException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public TaskException(Throwable cause)
  {
    super(cause);
  }
}
