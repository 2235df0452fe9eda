package blackboard.persist;

/**
 * Listener notified through {@link BbPersistenceManager#notifyCache(String, String)} when cached
 * data it holds must be refreshed.
 */
public interface CacheListener
{
  /** @return the name the listener is registered and notified under. */
  String getName();

  /** @return the tokens the listener understands. */
  String[] getTokens();

  /** Refreshes the cached data identified by the token. */
  void refresh(String token) throws PersistenceException;
}
