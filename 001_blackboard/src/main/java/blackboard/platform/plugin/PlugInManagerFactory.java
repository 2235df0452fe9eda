package blackboard.platform.plugin;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * Use this factory to retrieve the {@link PlugInManager} service.
 */
@PublicAPI
public class PlugInManagerFactory
{
  public static final PlugInManager getInstance()
  {
    // Looks the service up on each call; this factory caches nothing.
    return (PlugInManager) BbServiceManager.safeLookupService(PlugInManager.class);
  }
}
