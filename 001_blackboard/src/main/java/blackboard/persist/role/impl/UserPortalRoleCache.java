package blackboard.persist.role.impl;

import blackboard.persist.Id;
import blackboard.persist.CacheEh;
import blackboard.persist.cache.CacheEhService;

/**
 * Cache of the portal roles of users, keyed by the external id of the user.
 */
public final class UserPortalRoleCache
{
  private static final UserPortalRoleCache INSTANCE = new UserPortalRoleCache();
  private static final String CACHE_NAME = "userPortalRoleCache";

  private UserPortalRoleCache()
  {
  }

  public static UserPortalRoleCache getInstance()
  {
    return INSTANCE;
  }

  /** Removes the roles cached for the user. */
  public void flushEntry(Id userId)
  {
    // Entries are keyed by userId.toExternalString(). Code that fills this cache must use the same
    // key for the flush to take effect.
    getCache().flush(CACHE_NAME, userId.toExternalString());
  }

  private CacheEh getCache()
  {
    // Creates the named cache on first use, the same way SystemRegistryCache does.
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    if (!cache.exists(CACHE_NAME))
    {
      cache.addCache(CACHE_NAME);
    }
    return cache;
  }
}
