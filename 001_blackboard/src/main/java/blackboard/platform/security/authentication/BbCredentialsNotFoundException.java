package blackboard.platform.security.authentication;

/**
 * Thrown when the request carries no credentials to authenticate.
 */
public class BbCredentialsNotFoundException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  /**
   * Creates the exception with no message, so getMessage returns null.
   */
  public BbCredentialsNotFoundException()
  {
    super();
  }

  public BbCredentialsNotFoundException(String msg)
  {
    super(msg);
  }

  public BbCredentialsNotFoundException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbCredentialsNotFoundException(Throwable cause)
  {
    super(cause);
  }
}
