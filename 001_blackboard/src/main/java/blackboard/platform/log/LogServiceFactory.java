package blackboard.platform.log;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.log.impl.LogServiceImpl;

/**
 * Use this factory to retrieve the platform {@link LogService}.
 */
@PublicAPI
public class LogServiceFactory
{
  /**
   * Built when the class loads, so logging works before the service manager has registered a
   * LogService.
   */
  private static final LogService BOOTSTRAP_LOG = new LogServiceImpl();

  /**
   * @return the registered LogService, or a console-backed service while the service manager has
   *         not initialized one (start-up, command-line tools)
   */
  public static final LogService getInstance()
  {
    // Checked on every call, so callers move to the registered service as soon as it is
    // initialized.
    if (BbServiceManager.isServiceInitialized(LogService.class.getName()))
    {
      return (LogService) BbServiceManager.safeLookupService(LogService.class);
    }
    return BOOTSTRAP_LOG;
  }
}
