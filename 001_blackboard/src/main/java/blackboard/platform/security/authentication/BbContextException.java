package blackboard.platform.security.authentication;

/**
 * Thrown when the authentication context could not be created.
 */
public class BbContextException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  /**
   * Raised when the LDAP server cannot be reached or searched, as distinct from a refused bind.
   */
  public BbContextException(String msg)
  {
    super(msg);
  }

  public BbContextException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbContextException(Throwable cause)
  {
    super(cause);
  }
}
