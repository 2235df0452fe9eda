package blackboard.db;

/**
 * Thrown when a database constraint (such as NOT NULL or a unique key) is violated.
 */
public class ConstraintViolationException extends java.sql.SQLException
{
  private static final long serialVersionUID = 1L;

  public ConstraintViolationException()
  {
    super();
  }

  /**
   * Being a SQLException, it is caught by plain SQLException handlers; DbUtil also throws it for
   * NULL columns read as required.
   */
  public ConstraintViolationException(String message)
  {
    super(message);
  }

  public ConstraintViolationException(Throwable cause)
  {
    super(cause);
  }

  public ConstraintViolationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
