package blackboard.persist.cache;

import blackboard.persist.CacheEh;
import blackboard.persist.CacheKey;
import blackboard.persist.FilterCacheByLoader;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogServiceFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The default blackboard cache.
 * 
 */
public class CoreCache extends SimpleCache
{

  private static final LogService LOG = LogServiceFactory.getInstance();

  private static final String CACHE_NAME = "coreCache";

  private static CoreCache INSTANCE;

  private CoreCache()
  {
    super(CACHE_NAME);
  }

  /**
   * Returns the core cache.
   * 
   * @return CoreCache The core cache.
   */
  public static CoreCache getInstance()
  {
    // This check is not synchronized; concurrent first calls may create more than one instance,
    // and the last one assigned is kept.
    if (null == INSTANCE)
    {
      INSTANCE = new CoreCache();
    }

    return INSTANCE;
  }

  /**
   * Retrieves a value from the default cache with the given key.
   * 
   * @param key
   *          The key for the data in the cache.
   * @return Object The value for the given key in the cache, or {@code null}
   *         if none exists.
   */
  public Object getValue(String key)
  {
    return getCache().get(CACHE_NAME, key);
  }

  public Object getValue(CacheKey key)
  {
    return getCache().get(CACHE_NAME, key.getHashKey());
  }

  public void putInCache(String key, Object value)
  {
    getCache().put(CACHE_NAME, key, value);
  }

  public void addEntry(CacheKey key, Object value)
  {
    getCache().put(CACHE_NAME, key.getHashKey(), value);
  }

  public void flushEntry(String key)
  {
    getCache().flush(CACHE_NAME, key);
  }

  public void flushStartsWith(String prefix)
  {
    getCache().flushStartsWith(CACHE_NAME, prefix);
  }

  public void flushAll()
  {
    LOG.log("Default Cache flushing all", LogService.Verbosity.DEBUG);
    getCache().flushAll(CACHE_NAME);
  }

  public void clear(FilterCacheByLoader filter)
  {
    List<String> keys = getCache().getKeys(CACHE_NAME);
    String str = null;
    // We need to collect the list of keys, then filter. We can't remove
    // them while
    // iterating over the list; that causes an exception
    List<String> keysToRemove = new ArrayList<String>();
    // Keys come from getKeys, which skips expired entries.
    for (int i = 0; i < keys.size(); i++)
    {
      str = keys.get(i);
      // See if this matches one of the standard filters - without
      // knowing anything about what
      // the exit conditions might be (Save, Delete, etc.)
      // If it doesn't then check for any loaders that match directly.
      if (filter.passesFilters(str))
      {
        keysToRemove.add(str);
      }
      else
      {
        Iterator<String> it = filter.getLoaderNames().iterator();
        while (it.hasNext())
        {
          String loadername = it.next();
          // Substring match: any key that contains a loader name anywhere is removed. A key may be
          // added more than once, which only repeats the flush.
          if (str.indexOf(loadername) >= 0)
          {
            keysToRemove.add(str);
          }
        }
      }
    }
    CacheEh cache = getCache();
    // Removal happens in a second pass so the key list is not changed while it is iterated.
    for (String key : keysToRemove)
    {
      cache.flush(CACHE_NAME, key);
    }
  }
}
