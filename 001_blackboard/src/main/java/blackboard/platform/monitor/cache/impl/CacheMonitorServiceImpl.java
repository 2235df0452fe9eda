package blackboard.platform.monitor.cache.impl;

import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.impl.AbstractMonitorService;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

/**
 * Default Monitor Service implementation
 */
public class CacheMonitorServiceImpl extends
  AbstractMonitorService<CacheMonitor> implements
  CacheMonitorService {

  private final CacheManager _manager;
  
  public CacheMonitorServiceImpl() {
    // Looks up the manager named "CacheEhImpl"; monitors are made only for caches it holds.
    _manager = (net.sf.ehcache.CacheManager.getCacheManager("CacheEhImpl"));
    
    // Monitors for all live caches are registered when the service is built.
    updateMonitors();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitorService#getCacheManagerStatus()
   */
  @Override
  public Status getCacheManagerStatus() {
    return _manager.getStatus();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitorService#getCacheNames()
   */
  @Override
  public List<String> getCacheNames() {
    // getMonitor gives each new live cache of the manager a monitor; only the caches that have one
    // are listed, so a cache that is no longer alive is left out.
    List<String> names = new ArrayList<String>();
    for (String name : _manager.getCacheNames()) {
      try {
        getMonitor(name);
        names.add(name);
      }
      catch (IllegalArgumentException e) {
        // no live cache of that name
      }
    }
    return names;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitorService#getMonitor(java
   * .lang.String)
   */
  @Override
  public CacheMonitor getMonitor(String cacheName)
      throws IllegalArgumentException {

    // A registered monitor is returned even if its cache has since died.
    for (CacheMonitor monitor : getRegisteredMonitors()) {
      if (monitor.getCacheName().equals(cacheName)) {
        return monitor;
      }
    }

    for (String name : _manager.getCacheNames()) {
      if (name.equals(cacheName)) {
        Cache cache = _manager.getCache(name);
        // A monitor is made only for a live cache; a missing or disposed cache falls through to
        // the exception.
        if (null != cache && cache.getStatus() == Status.STATUS_ALIVE) {
          // create a cache monitor if there's a live cache
          CacheMonitor monitor = new CacheMonitorImpl(cache);
          // The base addMonitor is used here, since the overriding one would call this method
          // again.
          super.addMonitor(monitor);
          return monitor;
        }
      }
    }

    // Reached when the name is unknown or its cache is not alive.
    throw new IllegalArgumentException(
        "No cache monitor defined for \"" + cacheName + "\" cache!");
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitorService#getNumCaches()
   */
  @Override
  public int getNumCaches() {
    return getRegisteredMonitors().size();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitorService#getTotalCacheSize
   * ()
   */
  @Override
  public long getTotalCacheSize() {
    long size = 0L;
    for (CacheMonitor monitor : getRegisteredMonitors()) {
      if (monitor.hasLiveCache()) {
        size += monitor.getSize();
      }
    }
    return size;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.impl.AbstractMonitorService#addMonitor
   * (blackboard.platform.monitor.Monitor)
   */
  @Override
  public void addMonitor(CacheMonitor monitor) {
    // make sure we don't add multiple monitors for the same cache
    try {
      // getMonitor either finds an existing monitor or registers a new one for a live cache, so
      // the given monitor is added only when the cache is not live.
      getMonitor(monitor.getCacheName());
    }
    catch (IllegalArgumentException e) {
      super.addMonitor(monitor);
    }
  }

  private void updateMonitors() {
    for (String cacheName : _manager.getCacheNames()) {
      try {
        // For a live cache without a monitor, getMonitor already makes and registers one; the
        // catch branch only repeats that check.
        getMonitor(cacheName);
      }
      catch (IllegalArgumentException iae) {
        // create a cache monitor if there's a live cache
        // and monitor is not already registered.
        Cache cache = _manager.getCache(cacheName);
        if (null != cache && cache.getStatus() == Status.STATUS_ALIVE) {
          super.addMonitor(new CacheMonitorImpl(cache));
        }
      }
    }
  }

}
