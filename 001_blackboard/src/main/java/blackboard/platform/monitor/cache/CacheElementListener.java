package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;

/**
 * Listener for events on single elements of a monitored cache.
 * 
 * @publish
 */
@PublicAPI
public interface CacheElementListener extends CacheMonitorListener {

  /**
   * Element Added
   * 
   * @param event <code>CacheElementEvent</code>.
   */
  void elementAdded(CacheElementEvent event);

  /**
   * Element Evicted
   * 
   * @param event <code>CacheElementEvent</code>.
   */
  void elementEvicted(CacheElementEvent event);

  /**
   * Element Expired
   * 
   * @param event <code>CacheElementEvent</code>.
   */
  void elementExpired(CacheElementEvent event);

  /**
   * Element Removed
   * 
   * @param event <code>CacheElementEvent</code>.
   */
  void elementRemoved(CacheElementEvent event);

  /**
   * Element Updated
   * 
   * @param event <code>CacheElementEvent</code>.
   */
  void elementUpdated(CacheElementEvent event);
  
}
