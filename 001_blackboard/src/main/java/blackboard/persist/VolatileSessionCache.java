package blackboard.persist;

import blackboard.persist.cache.CacheEhService;

import javax.servlet.http.HttpServletRequest;

/**
 * Cache of objects kept for a user's session (such as the collections shown by list pages) under
 * keys the callers make unique. The entries are volatile: they are kept on this node only, and may
 * be dropped at any time, so callers must be able to build them again.
 */
public final class VolatileSessionCache
{
  /**
   * One instance; all entries live in the shared cache region, not in this object.
   */
  private static final VolatileSessionCache INSTANCE = new VolatileSessionCache();
  private static final String CACHE_NAME = "volatileSessionCache";

  private VolatileSessionCache()
  {
  }

  public static VolatileSessionCache getInstance()
  {
    return INSTANCE;
  }

  /** @return the cache key given by the request parameter, or null if there is none. */
  public static String getKey(HttpServletRequest request, String parameterName)
  {
    // Null when the request does not carry the parameter.
    return request.getParameter(parameterName);
  }

  /** Stores the object under the key, without notifying other nodes. */
  public void putObjectInCache(Object object, String key)
  {
    // true keeps the entry on this node, which is what makes it volatile.
    getCache().put(CACHE_NAME, key, object, true);
  }

  /** @return the object stored under the key, or null. */
  public Object getObjectByKey(String key)
  {
    // Null once the entry is dropped; the caller must then build the object again.
    return getCache().get(CACHE_NAME, key);
  }

  public void flushByKey(String key)
  {
    getCache().flush(CACHE_NAME, key);
  }

  private CacheEh getCache()
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    // The region is created on first use, so no setup is needed before the first put.
    if (!cache.exists(CACHE_NAME))
    {
      cache.addCache(CACHE_NAME);
    }
    return cache;
  }
}
