package blackboard.platform.vxi.service;

import blackboard.persist.PersistenceException;

/**
 * Thrown when the virtual installation of the current context cannot be resolved.
 */
public class VirtualSystemException extends PersistenceException
{
  private static final long serialVersionUID = 1L;

  /**
   * Extends PersistenceException, so callers that catch that exception also catch this one.
   */
  public VirtualSystemException(String message)
  {
    super(message);
  }

  public VirtualSystemException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
