package blackboard.platform.servlet.processing;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Factory to get the task service.
 */
@PublicAPI
public class LongRunningTaskThreadPoolServiceFactory {
  /**
   * @return the long running task service implementation or null if not available
   */
  public static final LongRunningTaskThreadPoolService getInstance()
  {
    // Uses the safe lookup, so callers must handle a null result when the service is not
    // available.
    return (LongRunningTaskThreadPoolService) BbServiceManager.safeLookupService(LongRunningTaskThreadPoolService.class);
  }

}
