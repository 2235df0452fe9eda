package blackboard.persist;

/**
 * Base checked exception of the persistence layer.
 */
public class PersistenceException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PersistenceException()
  {
    super();
  }

  public PersistenceException(String message)
  {
    super(message);
  }

  public PersistenceException(Throwable cause)
  {
    super(cause);
  }

  public PersistenceException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
