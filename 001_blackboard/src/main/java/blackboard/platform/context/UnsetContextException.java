package blackboard.platform.context;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when a context is requested but none is set for the current thread.
 */
@PublicAPI
public class UnsetContextException extends RuntimeException
{
  /**
   * Fixed so serialized instances stay readable while the class is unchanged.
   */
  private static final long serialVersionUID = 1L;

  public UnsetContextException(String msg)
  {
    super(msg);
  }

  public UnsetContextException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
