package blackboard.platform.security;

import blackboard.platform.BbServiceManager;

/**
 * Use this factory to retrieve the {@link DomainManager}.
 */
public class DomainManagerFactory
{
  public static final DomainManager getInstance()
  {
    // The service is looked up on every call; this factory caches nothing.
    return (DomainManager) BbServiceManager.safeLookupService(DomainManager.class);
  }
}
