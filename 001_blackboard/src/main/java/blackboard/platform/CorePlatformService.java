package blackboard.platform;

import blackboard.base.InitializationException;
import blackboard.platform.api.PublicAPI;
import blackboard.platform.config.ConfigurationService;

/**
 * A service managed by the service manager: initialized with the configuration, then started,
 * and shut down when the platform stops.
 */
@PublicAPI
public interface CorePlatformService
{
  /**
   * The first of the three calls; startup follows it, and shutdown comes last when the platform
   * stops.
   */
  void serviceInit(ConfigurationService config) throws InitializationException, BbServiceException;

  void serviceStartup() throws BbServiceException;

  void serviceShutdown() throws BbServiceException;
}
