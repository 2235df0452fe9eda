package blackboard.platform.intl;

/**
 * A localized resource could not be loaded.
 */
public class BbResourceException extends Exception
{
  /**
   * Checked, unlike BbLocaleNotFoundException, so callers must handle a failed resource load.
   */
  private static final long serialVersionUID = 1L;

  public BbResourceException(String msg)
  {
    super(msg);
  }

  public BbResourceException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public BbResourceException(Throwable cause)
  {
    super(cause);
  }
}
