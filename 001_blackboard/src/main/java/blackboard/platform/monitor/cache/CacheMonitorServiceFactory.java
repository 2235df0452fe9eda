package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.cache.impl.CacheMonitorServiceImpl;

/**
 * Provides access to shared instances of the {@link CacheMonitorService} interface.
 * 
 * @publish
 */
@PublicAPI
public class CacheMonitorServiceFactory {

  /**
   * Gets the {@link CacheMonitorServiceImpl} instance.
   * 
   * @return The instance.
   */
  public static CacheMonitorService getInstance() {
    // A single service is shared by every caller and built when the class loads, before any call
    // returns.
    return INSTANCE;
  }

  /**
   * Built once at class load, so its constructor already registers monitors for every live cache.
   */
  private static final CacheMonitorService INSTANCE = new CacheMonitorServiceImpl();

}
