package blackboard.platform.intl;

/**
 * The requested locale is not installed.
 */
public class BbLocaleNotFoundException extends RuntimeException
{
  /**
   * Unchecked, so callers of LocaleManager.getLocale(String) are not forced to catch it.
   */
  private static final long serialVersionUID = 1L;

  public BbLocaleNotFoundException(String msg)
  {
    super(msg);
  }

  public BbLocaleNotFoundException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbLocaleNotFoundException(Throwable cause)
  {
    super(cause);
  }
}
