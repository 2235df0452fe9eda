package blackboard.platform.security.authentication;

/**
 * Thrown when the authentication attempt failed.
 */
public class BbAuthenticationFailedException extends Exception
{
  /**
   * This is not a BbSecurityException, so callers can catch failed logins apart from security and
   * setup errors.
   */
  private static final long serialVersionUID = 1L;

  public BbAuthenticationFailedException(String msg)
  {
    super(msg);
  }

  public BbAuthenticationFailedException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbAuthenticationFailedException(Throwable cause)
  {
    super(cause);
  }
}
