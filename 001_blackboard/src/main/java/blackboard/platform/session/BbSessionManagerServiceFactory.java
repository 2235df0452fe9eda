package blackboard.platform.session;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve the {@link BbSessionManagerService}.
 */
@PublicAPI
public class BbSessionManagerServiceFactory
{
  public static final BbSessionManagerService getInstance()
  {
    // Every call asks the service manager. Nothing is cached in this factory.
    return (BbSessionManagerService) BbServiceManager.safeLookupService(BbSessionManagerService.class);
  }
}
