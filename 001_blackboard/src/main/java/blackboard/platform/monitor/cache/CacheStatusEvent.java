package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;

/**
 * Status Event.
 * 
 * @publish
 */
@PublicAPI
public class CacheStatusEvent extends CacheMonitorEvent {
  /**
   * Create a status event for the given cache monitor.
   * 
   * @param cacheMonitor cache monitor
   */
  public CacheStatusEvent(CacheMonitor cacheMonitor) {
    // The base of both status events; a plain instance is taken as a statistics update.
    super(cacheMonitor);
  }
}
