package blackboard.persist;

/**
 * A loader that caches what it loads.
 */
public interface CachingLoader extends Loader
{
  /** Drops the cached entries of this loader. */
  void refreshCache() throws PersistenceException;

  /** @return the name of the cache settings file of this loader. */
  String getCacheFileName();
}
