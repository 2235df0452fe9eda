package blackboard.platform;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.service.ServiceManager;

/**
 * Static access to the platform's {@link ServiceManager}.
 */
@PublicAPI
public class BbServiceManager
{
  /** Life-cycle state of the service manager. */
  public enum State
  {
    /**
     * Life-cycle order. The launcher initializes the services whenever the state is anything but
     * RUNNING.
     */
    NOT_INITIALIZED, INITIALIZING, RUNNING, STOPPING, STOPPED
  }

  public static State getState()
  {
    return ServiceManager.Factory.getInstance().getState();
  }

  public static boolean isServiceInitialized(String name)
  {
    return ServiceManager.Factory.getInstance().isServiceInitialized(name);
  }

  /**
   * Each call goes through the current ServiceManager instance; nothing is cached here. Failures
   * surface as the unchecked RuntimeBbServiceException.
   */
  public static CorePlatformService safeLookupService(Class<?> serviceClass) throws RuntimeBbServiceException
  {
    return ServiceManager.Factory.getInstance().safeLookupService(serviceClass);
  }

  public static CorePlatformService safeLookupService(String serviceName) throws RuntimeBbServiceException
  {
    return ServiceManager.Factory.getInstance().safeLookupService(serviceName);
  }
}
