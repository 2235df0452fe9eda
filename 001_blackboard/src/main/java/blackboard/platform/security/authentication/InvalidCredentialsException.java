package blackboard.platform.security.authentication;

/**
 * Thrown when the credentials given do not match the stored ones.
 */
public class InvalidCredentialsException extends BbAuthenticationFailedException
{
  private static final long serialVersionUID = 1L;

  /**
   * Separates wrong credentials from refused account states within
   * BbAuthenticationFailedException.
   */
  public InvalidCredentialsException(String msg)
  {
    super(msg);
  }

  public InvalidCredentialsException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public InvalidCredentialsException(Throwable cause)
  {
    super(cause);
  }
}
