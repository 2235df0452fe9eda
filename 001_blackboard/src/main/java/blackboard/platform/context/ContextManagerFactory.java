package blackboard.platform.context;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve the {@link ContextManager}.
 */
@PublicAPI
public class ContextManagerFactory
{
  public static final ContextManager getInstance()
  {
    // The manager is looked up on every call; nothing is cached here.
    return (ContextManager) BbServiceManager.safeLookupService(ContextManager.class);
  }
}
