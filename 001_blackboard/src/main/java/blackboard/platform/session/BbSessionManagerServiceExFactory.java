package blackboard.platform.session;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve the {@link BbSessionManagerServiceEx}.
 */
@PublicAPI
public class BbSessionManagerServiceExFactory
{
  public static final BbSessionManagerServiceEx getInstance()
  {
    // Looked up under the base service interface and cast, so the registered implementation must
    // also implement BbSessionManagerServiceEx.
    return (BbSessionManagerServiceEx) BbServiceManager.safeLookupService(BbSessionManagerService.class);
  }
}
