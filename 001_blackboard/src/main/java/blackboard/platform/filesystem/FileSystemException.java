package blackboard.platform.filesystem;

import blackboard.platform.BbServiceException;

/**
 * The exception class to handle anything that goes wrong withthe controlled file systems
 *
 */
public class FileSystemException extends BbServiceException
{
  /**
   * Used when there is no underlying cause to keep.
   */
  public FileSystemException(final String msg)
  {
    super(msg);
  }

  /**
   * Used to wrap another failure, such as a persistence or lookup error, under the file system
   * exception type.
   */
  public FileSystemException(final Throwable exception)
  {
    super(exception);
  }

  /**
   * Gives both a message and the underlying cause.
   */
  public FileSystemException(final String msg, final Throwable nestedException)
  {
    super(msg, nestedException);
  }


  private static final long serialVersionUID = -5122488998384290770L;

}
