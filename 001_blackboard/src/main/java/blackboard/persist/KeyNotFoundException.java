package blackboard.persist;

/**
 * Thrown when no object exists for a given key.
 */
public class KeyNotFoundException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  /**
   * PersistenceRuntimeException.getIsKeyNotFoundException tests for this type as the direct cause.
   */
  public KeyNotFoundException()
  {
    super();
  }

  public KeyNotFoundException(String message)
  {
    super(message);
  }

  public KeyNotFoundException(Throwable cause)
  {
    super(cause);
  }

  public KeyNotFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
