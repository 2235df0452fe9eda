package blackboard.cms.util;

import blackboard.cms.filesystem.CSFileSystemException;

/**
 * Turns exceptions raised inside the content system into the exception types of its public
 * wrappers.
 */
public class CSExceptionUtil
{
  private CSExceptionUtil()
  {
  }

  /**
   * @return the exception itself when it already is a CSFileSystemException, otherwise one
   *         wrapping it
   */
  public static CSFileSystemException castToCSFileSystemException(Exception e)
  {
    // An existing CSFileSystemException is returned as is, never wrapped twice.
    if (e instanceof CSFileSystemException)
    {
      return (CSFileSystemException) e;
    }
    // Keeps the message and the cause. A null argument throws NullPointerException here.
    return new CSFileSystemException(e.getMessage(), e);
  }
}
