package blackboard.db;

import blackboard.base.NestedException;

/**
 * Thrown when no database connection can be obtained.
 */
public class ConnectionNotAvailableException extends NestedException
{
  private static final long serialVersionUID = 1L;

  public ConnectionNotAvailableException()
  {
    super();
  }

  public ConnectionNotAvailableException(String message)
  {
    super(message);
  }

  public ConnectionNotAvailableException(Throwable cause)
  {
    super(cause);
  }

  /**
   * Keeps the underlying failure as the cause; ConnectionManagerDataSource carries this exception
   * and its message on inside a SQLException.
   */
  public ConnectionNotAvailableException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
