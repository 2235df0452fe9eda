package blackboard.cms.apis;

/**
 * Thrown when a directory of the content system cannot be created; the code tells why.
 */
public class DirectoryCreationException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Kept apart from the message so callers can branch on the code.
   */
  private final int _errorCode;

  public DirectoryCreationException(int errorCode, String message)
  {
    super(message);
    _errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return _errorCode;
  }
}
