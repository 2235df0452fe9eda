package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * Unchecked form of {@link BbServiceException}, thrown where a service lookup or call cannot
 * declare a checked exception.
 */
@PublicAPI
public class RuntimeBbServiceException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Extended by LicenseException. BbServiceManager's lookups declare it, and ServerType catches
   * it.
   */
  public RuntimeBbServiceException(String msg)
  {
    super(msg);
  }

  public RuntimeBbServiceException(Throwable nestedException)
  {
    super(nestedException);
  }

  public RuntimeBbServiceException(String msg, Throwable nestedException)
  {
    super(msg, nestedException);
  }
}
