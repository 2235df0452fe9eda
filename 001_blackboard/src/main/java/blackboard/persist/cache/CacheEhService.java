package blackboard.persist.cache;

import blackboard.base.IFactory;
import blackboard.base.SingletonFactory;
import blackboard.persist.CacheEh;
import blackboard.persist.CacheProperties;
import blackboard.platform.extension.service.ExtensionRegistryFactory;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.memory.PanicRoom;
import blackboard.util.memory.Panicable;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages access to the generic caching library for Blackboard persistence.
 */
public class CacheEhService
{
  public static final IFactory<CacheEhService> Factory = SingletonFactory.getFactory(CacheEhService.class);

  private final Map<String, CacheProperties> _cacheProperties = new ConcurrentHashMap<String, CacheProperties>();
  
  //don't make this final, it MUST be null initially
  private volatile CacheEhImpl CACHE;
  private boolean IS_INITIALIZING;

  /**
   * Gets a CacheEh instance 
   * @return whatever the best CacheEh is... either the one provided by an extension
   *         somebody ran, or our builtin service
   *         
   * @throws IllegalStateException If a loop is detected while we
   * are initializing the cache
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "Deliberate use of double-checked locking to support the isInitialized method")
  public CacheEh getCache()
  {
    if (null == CACHE) 
    {
      initializeCache();
    }
    
    // A registered extension always wins, even over an already built built-in cache.
    return getCacheOrExtension().get();
  }
  
  private Optional<CacheEh> getCacheOrExtension()
  {
    //first, give preference to the cache by the cache extension point in case some
    //one created an implementation of CacheEh
    Optional<CacheEh> extension = Optional.fromNullable(ExtensionRegistryFactory.getInstance()
        .getUniqueExtension(CacheEh.class, "blackboard.platform.cache"));
    
    return extension.isPresent() ? extension : Optional.fromNullable((CacheEh)CACHE);
  }
  
  private synchronized void initializeCache()
  {
    if (null == CACHE)
    {
      //throw a useful exception to the logger....
      Preconditions.checkState(!IS_INITIALIZING, "Loop detected during cache initialization");
      IS_INITIALIZING = true;
      
      CACHE = new CacheEhImpl();
      // Every cache is emptied on start, so no entries survive from an earlier instance.
      CACHE._manager.clearAll();
      
      IS_INITIALIZING = false;
      
      // The low-memory handler is registered again on each initialisation, including after a
      // shutdown.
      PanicRoom.getInstance().registerMemoryPanic(new CachePanicRoom());
    }
  }

  /**
   * Checks whether the CacheEh instance has been initialized.
   * @return True if the cache exists and false otherwise.
   */
  public boolean isInitialized()
  {
    return null != CACHE;
  }

  /**
   * Flushes all caches with the purpose of letting memory get reclaimed by the GC (does not actually destroy
   * objects).
   */
  public synchronized void flushCache()
  {
    // first use the cache extension in case some one created a CacheEh impl
    Optional<CacheEh> cacheOrExtension = getCacheOrExtension();
    if(cacheOrExtension.isPresent())
    {
      LogService log = LogServiceFactory.getInstance();
      CacheEh cacheEh = cacheOrExtension.get();
      for (String cacheName : cacheEh.getCacheNames())
      {
        log.logInfo(String.format("CacheEh: flushing cache \"%s\"", cacheName));
        // true keeps the flush local to this node, so memory panics are not replicated across the
        // cluster.
        cacheEh.flushAll(cacheName, true);
      }
    }
  }

  /**
   * <p>
   * if the cache is not null, shut down this CacheEh instance and nullify
   * the CACHE variable.
   */
  public synchronized void shutdown()
  {
    if (isInitialized())
    {
      CACHE.stopCache();
      CACHE = null;
      // After shutdown the next getCache builds a fresh CacheEhImpl.
      IS_INITIALIZING = false;
    }
  }
  
  /**
   * Associate a name with cache properties.
   * 
   * @param name
   *          Must not be null.
   * @param cacheProperties
   *          Must not be null.
   */
  public void putCacheProperties(String name, CacheProperties cacheProperties)
  {
    Preconditions.checkNotNull(name, "name may not be null");
    Preconditions.checkNotNull(cacheProperties, "cache properties may not be null");
    _cacheProperties.put(name, cacheProperties);
  }
  
  /**
   * Get the cache properties associated with the name.
   * 
   * @param name
   *          Must not be null.
   * @return {@link CacheProperties}
   */
  public CacheProperties getCacheProperties(String name)
  {
    Preconditions.checkNotNull(name, "name may not be null");
    return _cacheProperties.get(name);
  }
  
  /**
   * Flushes the caches when memory runs low.
   */
  private class CachePanicRoom implements Panicable
  {
    @Override
    public void cleanupOnLowMemory() 
    {
      CacheEhService.this.flushCache();
    }
  }
}
