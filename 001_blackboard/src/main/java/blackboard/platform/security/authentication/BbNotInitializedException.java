package blackboard.platform.security.authentication;

/**
 * Thrown when the authentication module was used before it was initialized.
 */
public class BbNotInitializedException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  /**
   * Raised by searchUser when it is called before a bind, or after unbind has cleared the context.
   */
  public BbNotInitializedException(String msg)
  {
    super(msg);
  }

  public BbNotInitializedException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbNotInitializedException(Throwable cause)
  {
    super(cause);
  }
}
