package blackboard.platform.security.authentication;

/**
 * PasswordExpiredException
 * 
 * Thrown if a user tries to authenticate but their password has expired.
 */
public class PasswordExpiredException extends InvalidAccountStateException
{
  /**
   * @see InvalidAccountStateException#InvalidAccountStateException(String)
   */
  public PasswordExpiredException(String strMsg)
  {
    super(strMsg);
  }

  /**
   * @see InvalidAccountStateException#InvalidAccountStateException(String,
   * Throwable)
   */
  public PasswordExpiredException(String strMsg, Throwable cause)
  {
    super(strMsg, cause);
  }

  /**
   * @see InvalidAccountStateException#InvalidAccountStateException(Throwable)
   */
  public PasswordExpiredException(Throwable cause)
  {
    super(cause);
  }
}
