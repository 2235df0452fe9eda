package blackboard.platform.security.authentication;

/**
 * Thrown when the directory (LDAP) bind failed.
 */
public class BbBindException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  /**
   * Raised for refused binds and empty passwords. Unreachable servers use BbContextException.
   */
  public BbBindException(String msg)
  {
    super(msg);
  }

  public BbBindException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbBindException(Throwable cause)
  {
    super(cause);
  }
}
