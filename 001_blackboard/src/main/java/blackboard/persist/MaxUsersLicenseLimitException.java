package blackboard.persist;

/**
 * Thrown when saving a user would exceed the licensed user count.
 */
public class MaxUsersLicenseLimitException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  /**
   * A PersistenceException subtype; catch it before the base type to handle it on its own.
   */
  public MaxUsersLicenseLimitException()
  {
    super();
  }

  public MaxUsersLicenseLimitException(String message)
  {
    super(message);
  }

  public MaxUsersLicenseLimitException(Throwable cause)
  {
    super(cause);
  }

  public MaxUsersLicenseLimitException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
