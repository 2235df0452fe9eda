package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * Thrown when the installed license does not allow the requested component or operation.
 */
@PublicAPI
public class LicenseException extends RuntimeBbServiceException
{
  private static final long serialVersionUID = 1L;

  /**
   * Unchecked through RuntimeBbServiceException, so assertIsLicensed can throw it from callers
   * that declare nothing.
   */
  public LicenseException(String msg)
  {
    super(msg);
  }

  public LicenseException(String msg, Throwable nestedException)
  {
    super(msg, nestedException);
  }
}
