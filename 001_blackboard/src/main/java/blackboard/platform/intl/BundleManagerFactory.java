package blackboard.platform.intl;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve the {@link BundleManager}.
 */
@PublicAPI
public class BundleManagerFactory
{
  /**
   * @return the registered BundleManager service
   */
  public static final BundleManager getInstance()
  {
    // Looks the service up on every call; no instance is cached here.
    return (BundleManager) BbServiceManager.safeLookupService(BundleManager.class);
  }
}
