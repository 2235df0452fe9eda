package blackboard.platform;

import blackboard.base.NestedException;
import blackboard.platform.api.PublicAPI;

/**
 * Thrown when a platform service fails to initialize, start, stop or serve a request.
 */
@PublicAPI
public class BbServiceException extends NestedException
{
  private static final long serialVersionUID = 1L;

  public BbServiceException(String msg)
  {
    super(msg);
  }

  /**
   * Wraps a cause without a message of its own. Checked; RuntimeBbServiceException is the
   * unchecked form.
   */
  public BbServiceException(Throwable nestedException)
  {
    super(nestedException);
  }

  public BbServiceException(String msg, Throwable nestedException)
  {
    super(msg, nestedException);
  }
}
