package blackboard.platform.security.authentication;

/**
 * Thrown when the authentication module lacks the configuration or arguments it needs.
 */
public class BbInsufficientArgs extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  /**
   * This is a BbSecurityException, so it reaches callers through the BbSecurityException clause of
   * doAuthenticate.
   */
  public BbInsufficientArgs(String msg)
  {
    super(msg);
  }

  public BbInsufficientArgs(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbInsufficientArgs(Throwable cause)
  {
    super(cause);
  }
}
