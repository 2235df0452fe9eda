package blackboard.platform.extension;

/**
 * Thrown when an extension instance cannot be created.
 */
public class ExtensionInstantiationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so it propagates through registry lookups without being declared.
   */
  public ExtensionInstantiationException(String message)
  {
    super(message);
  }

  public ExtensionInstantiationException(Throwable cause)
  {
    super(cause);
  }

  public ExtensionInstantiationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
