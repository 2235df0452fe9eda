package blackboard.persist;

/**
 * Thrown when an object with the same name already exists.
 */
public class DuplicateNameException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  /**
   * A PersistenceException, so a catch of that base type also catches this.
   */
  public DuplicateNameException()
  {
    super();
  }

  public DuplicateNameException(String message)
  {
    super(message);
  }

  public DuplicateNameException(Throwable cause)
  {
    super(cause);
  }

  public DuplicateNameException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
