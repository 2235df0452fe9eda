package blackboard.platform.monitor.cache.impl;

import blackboard.platform.monitor.cache.CacheElementEvent;
import blackboard.platform.monitor.cache.CacheElementListener;
import blackboard.platform.monitor.cache.CacheMonitor;
import blackboard.platform.monitor.cache.CacheMonitorEvent;
import blackboard.platform.monitor.cache.CacheMonitorListener;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.monitor.cache.CacheStatusEvent;
import blackboard.platform.monitor.cache.CacheStatusListener;
import blackboard.platform.monitor.impl.AbstractMonitor;
import blackboard.util.ObjectMemory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.Status;
import net.sf.ehcache.distribution.CacheReplicator;
import net.sf.ehcache.distribution.RMIAsynchronousCacheReplicator;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.RegisteredEventListeners;

/**
 * Monitor of a single EhCache cache.
 */
public class CacheMonitorImpl extends
  AbstractMonitor<CacheMonitorEvent, CacheMonitorListener> implements
  CacheMonitor {

  // how long a calculated size is reused, in milliseconds
  private static final long SIZE_CALCULATION_PERIOD = 1000L * 5;

  private final Cache _cache;

  private final EhCacheEventListener _callback;

  private long _lastTimeSizeCalculated;
  private long _size;
  
  /**
   * This counts every listener added, not only element listeners, so any registered listener
   * enables element events.
   */
  private int _numCacheElementListeners;

  public CacheMonitorImpl(Cache cache) {
    _cache = cache;
    _callback = new EhCacheEventListener(this);
    _lastTimeSizeCalculated = 0;
    // A size of -1 means no size has been calculated yet, so the first getSize call always
    // calculates.
    _size = -1L;
    _numCacheElementListeners = 0;
    // Register callback
    RegisteredEventListeners rel = _cache.getCacheEventNotificationService();
    // The cache keeps this callback until close unregisters it, so the cache holds a reference to
    // this monitor.
    rel.registerListener(_callback);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.impl.AbstractMonitor#close()
   */
  @Override
  public void close() {
    // The base monitor closes first, then the cache callback is unregistered and the monitor
    // leaves the shared service.
    super.close();

    RegisteredEventListeners rel = _cache.getCacheEventNotificationService();
    rel.unregisterListener(_callback);

    // The cast assumes the factory always returns the impl service, which is true for the instance
    // it creates.
    CacheMonitorServiceImpl manager = (CacheMonitorServiceImpl) CacheMonitorServiceFactory
      .getInstance();
    manager.removeMonitor(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.impl.AbstractMonitor#fireEvent
   * (blackboard.platform.monitor.cache.CacheMonitorEvent,
   * blackboard.platform.monitor.cache.CacheMonitorListener)
   */
  @Override
  public void fireEvent(CacheMonitorEvent event, CacheMonitorListener listener) {
    // The order matters: the dispose and emptied events are also status events, so they must be
    // checked before the general status branch or they would arrive as stats updates.
    if (event instanceof CacheDisposeEvent && listener instanceof CacheStatusListener) {
      CacheStatusEvent cse = (CacheStatusEvent) event;
      CacheStatusListener csl = (CacheStatusListener) listener;
      csl.cacheDisposed(cse);
    }
    else if (event instanceof CacheEmptiedEvent && listener instanceof CacheStatusListener) {
      CacheStatusEvent cse = (CacheStatusEvent) event;
      CacheStatusListener csl = (CacheStatusListener) listener;
      csl.cacheEmptied(cse);
    }
    else if (event instanceof CacheStatusEvent && listener instanceof CacheStatusListener) {
      CacheStatusEvent cse = (CacheStatusEvent) event;
      CacheStatusListener csl = (CacheStatusListener) listener;
      csl.cacheStatsUpdated(cse);
    }
    else if (event instanceof CacheElementAddedEvent && listener instanceof CacheElementListener) {
      CacheElementEvent cee = (CacheElementEvent) event;
      CacheElementListener cel = (CacheElementListener) listener;
      cel.elementAdded(cee);
    }
    else if (event instanceof CacheElementEvictedEvent && listener instanceof CacheElementListener) {
      CacheElementEvent cee = (CacheElementEvent) event;
      CacheElementListener cel = (CacheElementListener) listener;
      cel.elementEvicted(cee);
    }
    else if (event instanceof CacheElementExpiredEvent && listener instanceof CacheElementListener) {
      CacheElementEvent cee = (CacheElementEvent) event;
      CacheElementListener cel = (CacheElementListener) listener;
      cel.elementExpired(cee);
    }
    else if (event instanceof CacheElementRemovedEvent && listener instanceof CacheElementListener) {
      CacheElementEvent cee = (CacheElementEvent) event;
      CacheElementListener cel = (CacheElementListener) listener;
      cel.elementRemoved(cee);
    }
    else if (event instanceof CacheElementUpdatedEvent && listener instanceof CacheElementListener) {
      CacheElementEvent cee = (CacheElementEvent) event;
      CacheElementListener cel = (CacheElementListener) listener;
      cel.elementUpdated(cee);
    }
  }

  /**
   * Internal method to determine if we're listening for any cache element events.
   * 
   * @return Whether we're listening for any cache element events.
   */
  public boolean isMonitoringCacheElementEvents() {
    // Element events are made only while there is a listener and monitoring is on, since each one
    // allocates an event per cache change.
    return _numCacheElementListeners > 0 && isMonitoring();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.impl.AbstractMonitor#addMonitorListener
   * (blackboard.platform.monitor.MonitorListener)
   */
  @Override
  public void addMonitorListener(CacheMonitorListener listener) {
    super.addMonitorListener(listener);
    // Every add raises the count, whatever the kind of listener, and adding the same listener
    // twice counts twice.
    _numCacheElementListeners++;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.impl.AbstractMonitor#removeMonitorListener
   * (blackboard.platform.monitor.MonitorListener)
   */
  @Override
  public void removeMonitorListener(CacheMonitorListener listener) {
    super.removeMonitorListener(listener);
    // The count drops even if the listener was never added, so it can go below zero and then
    // element events stop.
    _numCacheElementListeners--;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getCacheName()
   */
  @Override
  public String getCacheName() {
    return _cache.getName();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getDiskBufferSize()
   */
  @Override
  public int getDiskBufferSize() {
    return _cache.getCacheConfiguration().getDiskSpoolBufferSizeMB();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getEvictionPolicy
   * ()
   */
  @Override
  public String getEvictionPolicy() {
    return _cache.getCacheConfiguration().getMemoryStoreEvictionPolicy()
      .toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getNumDiskHits()
   */
  @Override
  public long getNumDiskHits() {
    return _cache.getStatistics().getOnDiskHits();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getTimeToIdle()
   */
  @Override
  public long getTimeToIdle() {
    return _cache.getCacheConfiguration().getTimeToIdleSeconds();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getTimeToLive()
   */
  @Override
  public long getTimeToLive() {
    return _cache.getCacheConfiguration().getTimeToLiveSeconds();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getIsDiskPersistent
   * ()
   */
  @Override
  public boolean getIsDiskPersistent() {
    return _cache.getCacheConfiguration().isDiskPersistent();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getIsEternal()
   */
  @Override
  public boolean getIsEternal() {
    return _cache.getCacheConfiguration().isEternal();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitor#getIsClusterInvalidated
   * ()
   */
  @Override
  public boolean getIsClusterInvalidated() {
    // The cache counts as cluster invalidated when any of its event listeners is a replicator.
    return null != getCacheReplicator();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getIsAsynchronous()
   */
  @Override
  public boolean getIsAsynchronous() {
    CacheReplicator cacheReplicator = getCacheReplicator();

    // False when there is no replicator, since instanceof is false for null.
    return cacheReplicator instanceof RMIAsynchronousCacheReplicator;
  }

  /**
   * Returns the first replicator among the cache's event listeners, or null when there is none.
   */
  private CacheReplicator getCacheReplicator() {
    Set<CacheEventListener> cacheEventListeners = _cache
      .getCacheEventNotificationService().getCacheEventListeners();

    for (CacheEventListener listener : cacheEventListeners) {
      if (listener instanceof CacheReplicator) {
        return (CacheReplicator) listener;
      }
    }

    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitor#getIsOverflowToDisk()
   */
  @Override
  public boolean getIsOverflowToDisk() {
    return _cache.getCacheConfiguration().isOverflowToDisk();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getLength()
   */
  @Override
  @SuppressWarnings("deprecation")
  public long getLength() {
    // The object count from the statistics is used for the length; it is deprecated in the
    // library.
    return _cache.getStatistics().getObjectCount();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitor#getMaxElementsInMemory
   * ()
   */
  @Override
  public long getMaxElementsInMemory() {
    return _cache.getCacheConfiguration().getMaxEntriesLocalHeap();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitor#getMaxElementsOnDisk()
   */
  @Override
  public int getMaxElementsOnDisk() {
    return _cache.getCacheConfiguration().getMaxElementsOnDisk();
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * blackboard.platform.monitor.cache.CacheMonitor#getNumElementsInMemory
   * ()
   */
  @Override
  public long getNumElementsInMemory() {
    return _cache.getMemoryStoreSize();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getNumHits()
   */
  @Override
  public long getNumHits() {
    return _cache.getStatistics().getCacheHits();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getNumMisses()
   */
  @Override
  public long getNumMisses() {
    return _cache.getStatistics().getCacheMisses();
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#getSize()
   */
  @Override
  public long getSize() {
    // A calculated size is reused for up to five seconds; for example, one made at t=10000 ms
    // serves calls until t=14999, and the call at 15000 calculates again.
    if (_size != -1 && System.currentTimeMillis() - _lastTimeSizeCalculated < SIZE_CALCULATION_PERIOD) {
      return _size;
    }

    // calculate size
    List<?> keys = _cache.getKeysWithExpiryCheck();
    List<Object> elements = new ArrayList<Object>(keys.size());
    for (Object key : keys) {
      // getQuiet reads without touching hit counts or access times, so measuring does not skew the
      // statistics.
      Element e = _cache.getQuiet(key);
      // only add if cache entry exists (some might have been removed inevitably)
      if (null == e) {
        continue;
      }
      elements.add(e.getObjectValue());
    }

    // Only the values are measured, as one list, so keys and element overhead are not counted.
    _size = new ObjectMemory().sizeof(elements);
    _lastTimeSizeCalculated = System.currentTimeMillis();

    return _size;
  }

  /*
   * (non-Javadoc)
   * 
   * @see blackboard.platform.monitor.cache.CacheMonitor#hasLiveCache()
   */
  @Override
  public boolean hasLiveCache() {
    return Status.STATUS_ALIVE.equals(_cache.getStatus());
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("{cache");
    sb.append(" name=\"").append(getCacheName()).append("\"");
    sb.append(" length=").append(getLength());
    sb.append(" inMemory=").append(getNumElementsInMemory());
    // Calling getSize here can walk the whole cache when the cached size is stale.
    sb.append(" size=").append(getSize());
    sb.append(" hits=").append(getNumHits());
    sb.append(" misses=").append(getNumMisses());
    sb.append(" diskHits=").append(getNumDiskHits());
    sb.append(" buf=").append(getDiskBufferSize());
    sb.append(" TTI=").append(getTimeToIdle());
    sb.append(" TTL=").append(getTimeToLive());
    sb.append(" evictionPolicy=").append(getEvictionPolicy());
    sb.append(" diskPersistent=").append(getIsDiskPersistent() ? "Y" : "N");
    sb.append(" diskOverflow=").append(getIsOverflowToDisk() ? "Y" : "N");
    sb.append(" eternal=").append(getIsEternal() ? "Y" : "N");
    sb.append(" clusterInvalidated=").append(getIsClusterInvalidated() ? "Y" : "N");
    sb.append(" asynchronous=").append(getIsAsynchronous() ? "Y" : "N");
    sb.append(" alive=").append(hasLiveCache() ? "Y" : "N");
    sb.append("}");

    return sb.toString();
  }

  /**
   * Converts the cache's callbacks into monitor events; each one fires only while someone listens.
   */
  private static class EhCacheEventListener implements CacheEventListener {

    private final CacheMonitorImpl _monitor;

    /**
     * Callback to receive notifications about cache changes
     * 
     * @param monitor cache monitor
     */
    public EhCacheEventListener(CacheMonitorImpl monitor) {
      _monitor = monitor;
    }

    public void dispose() {
      // Only fire events if someone is listening
      if (_monitor.isMonitoring()) {
        // Dispose and remove-all are status events, so they need only monitoring to be on, not an
        // element listener.
        _monitor.getMonitorSupport().fireEvent(new CacheDisposeEvent(_monitor));
      }
    }

    public void notifyRemoveAll(Ehcache cache) {
      // Only fire events if someone is listening
      if (_monitor.isMonitoring()) {
        _monitor.getMonitorSupport().fireEvent(new CacheEmptiedEvent(_monitor));
      }
    }

    public void notifyElementEvicted(Ehcache cache, Element element) {
      // Only fire events if someone is listening
      if (_monitor.isMonitoringCacheElementEvents()) {
        _monitor.getMonitorSupport().fireEvent(new CacheElementEvictedEvent(_monitor, element));
      }
    }

    public void notifyElementExpired(Ehcache cache, Element element) {
      // Only fire events if someone is listening
      if (_monitor.isMonitoringCacheElementEvents()) {
        _monitor.getMonitorSupport().fireEvent(new CacheElementExpiredEvent(_monitor, element));
      }
    }

    public void notifyElementPut(Ehcache cache, Element element) throws CacheException {
      // Only fire events if someone is listening
      if (_monitor.isMonitoringCacheElementEvents()) {
        _monitor.getMonitorSupport().fireEvent(new CacheElementAddedEvent(_monitor, element));
      }
    }

    public void notifyElementRemoved(Ehcache cache, Element element) throws CacheException {
      // Only fire events if someone is listening
      if (_monitor.isMonitoringCacheElementEvents()) {
        _monitor.getMonitorSupport().fireEvent(new CacheElementRemovedEvent(_monitor, element));
      }
    }

    public void notifyElementUpdated(Ehcache cache, Element element) throws CacheException {
      // Only fire events if someone is listening
      if (_monitor.isMonitoringCacheElementEvents()) {
        _monitor.getMonitorSupport().fireEvent(new CacheElementUpdatedEvent(_monitor, element));
      }
    }

    /**
     * Cloning is refused so that the callback is never copied onto another cache.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
      // this listener cannot be cloned
      throw new CloneNotSupportedException();
    }
  }

  public static class CacheDisposeEvent extends CacheStatusEvent {
    /**
     * Create a dispose event for the given cache monitor.
     * 
     * @param cacheMonitor cache monitor
     */
    public CacheDisposeEvent(CacheMonitor cacheMonitor) {
      super(cacheMonitor);
    }
  }

  public static class CacheEmptiedEvent extends CacheStatusEvent {
    /**
     * Create an emptied event for the given cache monitor.
     * 
     * @param cacheMonitor cache monitor
     */
    public CacheEmptiedEvent(CacheMonitor cacheMonitor) {
      super(cacheMonitor);
    }
  }

  public static class CacheElementAddedEvent extends CacheElementEvent {
    /**
     * Create a cache monitor event with a newly added element.
     * 
     * @param cacheMonitor cache monitor
     * @param element The associated cache element.
     */
    public CacheElementAddedEvent(CacheMonitor cacheMonitor, Element element) {
      super(cacheMonitor, element);
    }
  }

  public static class CacheElementEvictedEvent extends CacheElementEvent {
    /**
     * Create a cache monitor event with an evicted element.
     * 
     * @param cacheMonitor cache monitor
     * @param element The associated cache element.
     */
    public CacheElementEvictedEvent(CacheMonitor cacheMonitor, Element element) {
      super(cacheMonitor, element);
    }
  }

  public static class CacheElementExpiredEvent extends CacheElementEvent {
    /**
     * Create a cache monitor event with an expired element.
     * 
     * @param cacheMonitor cache monitor
     * @param element The associated cache element.
     */
    public CacheElementExpiredEvent(CacheMonitor cacheMonitor, Element element) {
      super(cacheMonitor, element);
    }
  }

  public static class CacheElementRemovedEvent extends CacheElementEvent {
    /**
     * Create a cache monitor event with a removed element.
     * 
     * @param cacheMonitor cache monitor
     * @param element The associated cache element.
     */
    public CacheElementRemovedEvent(CacheMonitor cacheMonitor, Element element) {
      super(cacheMonitor, element);
    }
  }

  public static class CacheElementUpdatedEvent extends CacheElementEvent {
    /**
     * Create a cache monitor event with an updated element.
     * 
     * @param cacheMonitor cache monitor
     * @param element The associated cache element.
     */
    public CacheElementUpdatedEvent(CacheMonitor cacheMonitor, Element element) {
      super(cacheMonitor, element);
    }
  }

}
