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
  private static final UserCache INSTANCE = new UserCache();
  private static final String CACHE_NAME = "userCache";

  private UserCache()
  {
  }

  public static UserCache getInstance()
  {
    return INSTANCE;
  }

  /** Removes the user under all its keys. */
  public void flush(User user)
  {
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
    if (!cache.exists(CACHE_NAME))
    {
      cache.addCache(CACHE_NAME);
    }
    return cache;
  }
}
