package blackboard.platform;

import blackboard.platform.api.PublicAPI;

/**
 * A service of which one instance exists; it is registered and looked up under its service
 * interface.
 */
@PublicAPI
public interface SingletonService
{
  /**
   * The interface under which the single instance is registered and looked up.
   */
  Class<?> getServiceInterface();
}
