package blackboard.platform.security.authentication;

/**
 * Thrown when the user or entry to authenticate was not found.
 */
public class BbNotFoundException extends BbSecurityException
{
  private static final long serialVersionUID = 1L;

  /**
   * Raised by searchUser when no LDAP entry matches, after the bind itself succeeded.
   */
  public BbNotFoundException(String msg)
  {
    super(msg);
  }

  public BbNotFoundException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbNotFoundException(Throwable cause)
  {
    super(cause);
  }
}
