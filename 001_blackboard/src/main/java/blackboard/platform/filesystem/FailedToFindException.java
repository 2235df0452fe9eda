package blackboard.platform.filesystem;

/**
 * A requested file or path could not be found or resolved.
 */
public class FailedToFindException extends FileSystemException
{
  private static final long serialVersionUID = 1L;

  /**
   * A FileSystemException subtype, so handlers for that also catch this.
   */
  public FailedToFindException(String msg)
  {
    super(msg);
  }

  public FailedToFindException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public FailedToFindException(Throwable cause)
  {
    super(cause);
  }
}
