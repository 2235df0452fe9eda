package blackboard.persist.user.impl;

import blackboard.data.user.User;
import blackboard.persist.Id;
import blackboard.persist.CacheEh;
import blackboard.persist.cache.CacheEhService;

/**
 * Cache of loaded users, under the keys "id:&lt;external id&gt;", "batchUid:&lt;batch uid&gt;" and
 * "userName:&lt;user name&gt;".
 */
public final class UserCache
{
  /**
   * One shared instance. The underlying named cache is created on first use.
   */
  private static final UserCache INSTANCE = new UserCache();
  private static final String CACHE_NAME = "userCache";

  private UserCache()
  {
  }

  public static UserCache getInstance()
  {
    return INSTANCE;
  }

  /** @return the cached user with the id, or null. */
  public User getById(Id userId)
  {
    // Keys carry a prefix, so an id, a batch uid and a user name with the same text never collide.
    return (User) getCache().get(CACHE_NAME, "id:" + userId.toExternalString());
  }

  /** @return the cached user with the batch uid, or null. */
  public User getByBatchUid(String batchUid)
  {
    return (User) getCache().get(CACHE_NAME, "batchUid:" + batchUid);
  }

  /** @return the cached user with the user name, or null. */
  public User getByUserName(String userName)
  {
    return (User) getCache().get(CACHE_NAME, "userName:" + userName);
  }

  /** Stores the user under all its keys. */
  public void put(User user)
  {
    CacheEh cache = getCache();
    cache.put(CACHE_NAME, "id:" + user.getId().toExternalString(), user);
    // A null batch uid or user name is skipped. Concatenation would otherwise store the user under
    // a key ending in "null".
    if (user.getBatchUid() != null)
    {
      cache.put(CACHE_NAME, "batchUid:" + user.getBatchUid(), user);
    }
    if (user.getUserName() != null)
    {
      cache.put(CACHE_NAME, "userName:" + user.getUserName(), user);
    }
  }

  /** Removes the user under all its keys. */
  public void flush(User user)
  {
    // The id key is flushed only for a set id, because a user without one was never stored under
    // it.
    if (user.getId() != null && user.getId().isSet())
    {
      flushById(user.getId());
    }
    flushByBatchId(user.getBatchUid());
    flushByUserName(user.getUserName());
  }

  public void flushById(Id userId)
  {
    getCache().flush(CACHE_NAME, "id:" + userId.toExternalString());
  }

  public void flushByBatchId(String batchUid)
  {
    getCache().flush(CACHE_NAME, "batchUid:" + batchUid);
  }

  public void flushByUserName(String userName)
  {
    getCache().flush(CACHE_NAME, "userName:" + userName);
  }

  private CacheEh getCache()
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    // Creates the named cache when it is absent, so every accessor finds it.
    if (!cache.exists(CACHE_NAME))
    {
      cache.addCache(CACHE_NAME);
    }
    return cache;
  }
}
