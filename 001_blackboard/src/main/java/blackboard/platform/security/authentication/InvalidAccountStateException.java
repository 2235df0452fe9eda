package blackboard.platform.security.authentication;

/**
 * Thrown when the account is in a state (e.g. disabled) that does not allow login.
 */
public class InvalidAccountStateException extends BbAuthenticationFailedException
{
  private static final long serialVersionUID = 1L;

  /**
   * The login is refused because of the account's state, not the credentials.
   */
  public InvalidAccountStateException(String msg)
  {
    super(msg);
  }

  public InvalidAccountStateException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public InvalidAccountStateException(Throwable cause)
  {
    super(cause);
  }
}
