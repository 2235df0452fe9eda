package blackboard.persist;

import blackboard.data.Identifiable;
import blackboard.persist.cache.CacheEhService;

import java.util.ArrayList;
import java.util.List;

/**
 * A cache region of identifiable objects. Each object is stored under all its keys (its id by
 * default; subclasses add further keys), so it can be found by any of them.
 *
 * @param <T> the type of the cached objects
 */
public abstract class AbstractObjectCache<T extends Identifiable>
{
  /** Prefix of the id key. */
  protected static final String ID_KEY_PREFIX = "id:";
  /** Prefix of the keys of cached lists. */
  protected static final String LIST_KEY_PREFIX = "list:";

  /** @return the name of the cache region. */
  protected abstract String getCacheName();

  /** @return the settings of the region, or null for the defaults. */
  protected CacheProperties getCacheProperties(String cacheName)
  {
    return null;
  }

  /** @return the keys the object is stored under: its id by default. */
  protected List<String> getKeys(T t)
  {
    List<String> keys = new ArrayList<String>();
    // An object without a set id has no keys, so put and remove do nothing for it unless a
    // subclass adds keys.
    if (t != null && t.getId() != null && t.getId().isSet())
    {
      keys.add(ID_KEY_PREFIX + t.getId().toExternalString());
    }
    return keys;
  }

  /** @return the cached object with the id, or null. */
  public T getById(Id id)
  {
    // Builds the same "id:" key that getKeys stores the object under.
    return id == null ? null : getByKey(id.toExternalString(), ID_KEY_PREFIX);
  }

  /** @return the cached object stored under prefix + key, or null. */
  @SuppressWarnings("unchecked")
  protected T getByKey(String key, String prefix)
  {
    return (T) getCache().get(getRegion(), prefix + key);
  }

  /** @return the cached list stored under the key, or null. */
  @SuppressWarnings("unchecked")
  protected List<T> getList(String key)
  {
    return (List<T>) getCache().get(getRegion(), LIST_KEY_PREFIX + key);
  }

  /** Stores a list under the key. */
  protected void putList(String key, List<T> list)
  {
    // Lists live under their own prefix so flush can drop all of them without touching single
    // objects.
    getCache().put(getRegion(), LIST_KEY_PREFIX + key, list);
  }

  /** Stores the object under each of its keys. */
  public void put(T t)
  {
    String region = getRegion();
    for (String key : getKeys(t))
    {
      getCache().put(region, key, t);
    }
  }

  /** Removes the object stored under each of its keys. */
  public void remove(T t)
  {
    String region = getRegion();
    for (String key : getKeys(t))
    {
      // The keys come from the object as passed now; it must carry the key values it was stored
      // with, or the old entries stay.
      getCache().flush(region, key);
    }
  }

  /**
   * Removes the object stored under each of its keys, and the cached lists, which may hold the
   * object too.
   */
  public void flush(T t)
  {
    remove(t);
    // Which lists hold the object is unknown, so all cached lists of the region are dropped.
    getCache().flushStartsWith(getRegion(), LIST_KEY_PREFIX);
  }

  public void flushAll()
  {
    getCache().flushAll(getRegion());
  }

  protected CacheEh getCache()
  {
    return CacheEhService.Factory.getInstance().getCache();
  }

  private String getRegion()
  {
    // The region is created on first use, with the subclass's settings or the defaults.
    String name = getCacheName();
    CacheEh cache = getCache();
    if (!cache.exists(name))
    {
      CacheProperties props = getCacheProperties(name);
      if (props == null)
      {
        cache.addCache(name);
      }
      else
      {
        cache.addCache(name, props);
      }
    }
    return name;
  }
}
