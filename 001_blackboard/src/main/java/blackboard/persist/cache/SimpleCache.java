package blackboard.persist.cache;

import blackboard.persist.CacheEh;

/**
 * Common code for a simple usage of the cache. 
 * 
 */
public abstract class SimpleCache
{
  private final String[] _cacheNames;
  private boolean _initialized;

  /**
   * Construct the SimpleCache.
   * 
   * @param cacheNames
   *          Names that must be initialized.
   */
  protected SimpleCache(String... cacheNames)
  {
    _cacheNames = cacheNames;
  }

  /**
   * Gets a cache.
   * 
   * @return The cache.
   */
  protected CacheEh getCache()
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();


    //add the named caches on first use
    if (!_initialized)
    {
      for (String cacheName : _cacheNames)
      {
        cache.addCache(cacheName);
      }
      _initialized = true;
    }

    return cache;
  }
}
