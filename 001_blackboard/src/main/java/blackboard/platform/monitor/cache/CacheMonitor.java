package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.SingletonMonitor;

/**
 * Monitor of a single cache.
 * 
 * @publish
 */
@PublicAPI
public interface CacheMonitor extends SingletonMonitor<CacheMonitorListener>,
    CacheInfo {

  /**
   * Checks whether the monitored cache is still alive.
   * 
   * @return Whether the monitored cache is alive.
   */
  boolean hasLiveCache();
  
}
