package blackboard.platform.config;

import blackboard.platform.BbServiceManager;
import blackboard.platform.api.PublicAPI;

/**
 * The ConfigurationServiceFactory obtains a handle to the singleton ConfigurationService instance.
 *
 */
@PublicAPI
public class ConfigurationServiceFactory
{

  /**
   * Public method used to obtain a handle to the configuration service.
   *
   * @return ConfigurationService instance
   */
  public static final ConfigurationService getInstance()
  {
    // The service is looked up on every call; the cast relies on the service manager returning the
    // registered implementation.
    return (ConfigurationService)BbServiceManager.safeLookupService(ConfigurationService.class);
  }

}
