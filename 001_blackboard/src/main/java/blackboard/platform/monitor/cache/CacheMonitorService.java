package blackboard.platform.monitor.cache;

import blackboard.platform.api.PublicAPI;
import blackboard.platform.monitor.MonitorService;

import java.util.List;

import net.sf.ehcache.Status;

/**
 * A collection of cache monitors.
 * 
 * @publish
 */
@PublicAPI
public interface CacheMonitorService extends MonitorService<CacheMonitor> {

  /**
   * Returns the status of the cache manager that contains the registered cache monitors.
   * 
   * @return <code>Status</code> of the cache manager that contains the registered cache monitors.
   */
  Status getCacheManagerStatus();

  /**
   * Returns all registered cache names.
   * 
   * @return All registered cache names.
   */
  List<String> getCacheNames();

  /**
   * Get the CacheMonitor associated with this configured cache or create a new one if the cache name matches one in
   * the CacheManager. If no cache exists or has been dispose then throw an IllegalArgumentException.
   * 
   * @param id Cache name
   * @return CacheMonitor associated with this cache
   * @throws IllegalArgumentException
   */
  CacheMonitor getMonitor(String id) throws IllegalArgumentException;

  /**
   * Returns the number of cache monitors within the service.
   * 
   * @return The number of cache monitors within the service.
   */
  int getNumCaches();

  /**
   * Returns the total cache size (i.e. the sum of all of the registered cache's {@link CacheMonitor#getSize() size}).
   * 
   * @return The total cache size.
   */
  long getTotalCacheSize();

}
