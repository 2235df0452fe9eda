package blackboard.platform.security.authentication;

/**
 * BbBindException signalling that the password of the binding user has expired.
 * 
 * @see blackboard.platform.security.authentication.BbBindException
 */
public class PasswordExpiredBindException extends BbBindException
{
  public PasswordExpiredBindException(String msg)
  {
    super(msg);
  }

  public PasswordExpiredBindException(String msg, Throwable t)
  {
    super(msg, t);
  }
}
