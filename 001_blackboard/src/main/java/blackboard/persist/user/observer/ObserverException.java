package blackboard.persist.user.observer;

/**
 * Thrown when an observer association cannot be processed.
 */
public class ObserverException extends blackboard.persist.PersistenceRuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, because it extends PersistenceRuntimeException, so throwing methods need not
   * declare it.
   */
  public ObserverException()
  {
    super();
  }

  public ObserverException(String message)
  {
    super(message);
  }

  public ObserverException(Throwable cause)
  {
    super(cause);
  }

  public ObserverException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
