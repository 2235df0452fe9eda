package blackboard.cms.filesystem;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.filesystem.FileSystemException;

/**
 * Reports a failure of the content system's file system to callers of the public wrappers.
 */
@PublicAPI
public class CSFileSystemException extends FileSystemException
{
  /**
   * Fixed serial version; change it only when the serialized form changes.
   */
  private static final long serialVersionUID = 1L;

  public CSFileSystemException(final String msg, final Throwable nestedException)
  {
    super(msg, nestedException);
  }
}
