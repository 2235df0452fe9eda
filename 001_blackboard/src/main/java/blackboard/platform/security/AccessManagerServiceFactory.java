package blackboard.platform.security;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve the {@link AccessManagerService}.
 */
@PublicAPI
public class AccessManagerServiceFactory
{
  public static final AccessManagerService getInstance()
  {
    // The service is looked up on every call; this factory caches nothing.
    return (AccessManagerService) BbServiceManager.safeLookupService(AccessManagerService.class);
  }
}
