package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;

/**
 * Listener for status events of a monitored cache.
 * 
 * @publish
 */
@PublicAPI
public interface CacheStatusListener extends CacheMonitorListener {

  /**
   * EhCache Dispose Event
   * 
   * @param event <code>CacheStatusEvent</code>.
   */
  void cacheDisposed(CacheStatusEvent event);

  /**
   * EhCache Emptied Event
   * 
   * @param event <code>CacheStatusEvent</code>.
   */
  void cacheEmptied(CacheStatusEvent event);

  /**
   * EhCache Stats Update Event.
   * 
   * @param event <code>CacheStatusEvent</code>.
   */
  void cacheStatsUpdated(CacheStatusEvent event);
  
}
