package blackboard.persist.registry.impl;

import blackboard.data.registry.SystemRegistryEntry;
import blackboard.persist.CacheEh;
import blackboard.persist.cache.CacheEhService;

/**
 * Cache of system registry entries, keyed by the entry key.
 */
public final class SystemRegistryCache
{
  private static final SystemRegistryCache INSTANCE = new SystemRegistryCache();
  private static final String CACHE_NAME = "systemRegistryCache";

  private SystemRegistryCache()
  {
  }

  public static SystemRegistryCache getInstance()
  {
    return INSTANCE;
  }

  /**
   * The entry must be non-null because its key is read to build the cache key.
   */
  public void putEntryInCache(SystemRegistryEntry entry)
  {
    getCache().put(CACHE_NAME, entry.getKey(), entry);
  }

  /** @return the cached entry of the key, or null */
  public SystemRegistryEntry getEntryByKey(String key)
  {
    return (SystemRegistryEntry) getCache().get(CACHE_NAME, key);
  }

  public void flushEntryByKey(String key)
  {
    getCache().flush(CACHE_NAME, key);
  }

  public void flushAllRegistries()
  {
    getCache().flushAll(CACHE_NAME);
  }

  /**
   * Creates the named cache on first use, so any public method can run before anything else has
   * registered it.
   */
  private CacheEh getCache()
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    if (!cache.exists(CACHE_NAME))
    {
      cache.addCache(CACHE_NAME);
    }
    return cache;
  }
}
