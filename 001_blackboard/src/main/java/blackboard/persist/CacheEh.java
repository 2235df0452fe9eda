package blackboard.persist;

import java.util.List;
import java.util.Set;

/**
 * A cache made of named regions holding values by string key.
 */
public interface CacheEh
{
  /**
   * Callers such as VolatileSessionCache check exists first and only then add the region.
   */
  void addCache(String cacheName);

  void addCache(String cacheName, CacheProperties cp);

  void removeCache(String cacheName);

  void put(String cacheName, String key, Object value);

  /**
   * @param doNotNotifyCacheReplicators true to keep the change local to this server.
   */
  void put(String cacheName, String key, Object value, boolean doNotNotifyCacheReplicators);

  /** @return the value, or null if none is cached. */
  Object get(String cacheName, String key);

  void flush(String cacheName, String key);

  /** Removes every entry whose key starts with the prefix. */
  void flushStartsWith(String cacheName, String prefix);

  void flushAll(String cacheName);

  /**
   * With true, the region is emptied on this server only, matching the flag on put.
   */
  void flushAll(String cacheName, boolean doNotNotifyCacheReplicators);

  void stopCache();

  Set<String> getCacheNames();

  boolean exists(String cacheName);

  List<String> getKeys(String cacheName);

  /**
   * Creation time of the cached entry under this key.
   */
  long getCreationTime(String cacheName, String key);
}
