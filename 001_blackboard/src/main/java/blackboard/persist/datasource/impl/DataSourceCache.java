package blackboard.persist.datasource.impl;

import blackboard.data.datasource.BbDataSource;
import blackboard.persist.CacheEh;
import blackboard.persist.Id;
import blackboard.persist.cache.CacheEhService;

/**
 * Cache of data sources, found by id (external string) or batch uid.
 */
public final class DataSourceCache
{
  private static final DataSourceCache INSTANCE = new DataSourceCache();
  private static final String CACHE_NAME = "dataSourceCache";
  /**
   * The prefixes keep id keys and batch-uid keys apart within one cache, so an id "X" and a batch
   * uid "X" land under "id:X" and "batchUid:X".
   */
  private static final String ID_PREFIX = "id:";
  private static final String BATCH_UID_PREFIX = "batchUid:";

  private DataSourceCache()
  {
  }

  public static DataSourceCache getInstance()
  {
    return INSTANCE;
  }

  public void putDataSourceInCache(BbDataSource dataSource)
  {
    CacheEh cache = getCache();
    // Each data source is stored under two keys, and the flush methods below remove both so that
    // neither is left stale.
    cache.put(CACHE_NAME, ID_PREFIX + dataSource.getId().toExternalString(), dataSource);
    cache.put(CACHE_NAME, BATCH_UID_PREFIX + dataSource.getBatchUid(), dataSource);
  }

  /** @return the cached data source with the id, or null. */
  public BbDataSource getDataSourceById(String externalId)
  {
    return (BbDataSource) getCache().get(CACHE_NAME, ID_PREFIX + externalId);
  }

  /** @return the cached data source with the batch uid, or null. */
  public BbDataSource getDataSourceByBatchUid(String batchUid)
  {
    return (BbDataSource) getCache().get(CACHE_NAME, BATCH_UID_PREFIX + batchUid);
  }

  /** Removes the data source with the id, under both its keys. */
  public void flushDataSourceById(Id dataSourceId)
  {
    // The entry is read before it is flushed, to learn the batch uid under which it is also
    // stored. If it was not cached, only the id key is flushed.
    BbDataSource cached = getDataSourceById(dataSourceId.toExternalString());
    CacheEh cache = getCache();
    cache.flush(CACHE_NAME, ID_PREFIX + dataSourceId.toExternalString());
    if (cached != null)
    {
      cache.flush(CACHE_NAME, BATCH_UID_PREFIX + cached.getBatchUid());
    }
  }

  /** Removes the data source with the batch uid, under both its keys. */
  public void flushDataSourceByBatchUid(String batchUid)
  {
    // The entry is read first for the same reason, here to learn its id key.
    BbDataSource cached = getDataSourceByBatchUid(batchUid);
    CacheEh cache = getCache();
    cache.flush(CACHE_NAME, BATCH_UID_PREFIX + batchUid);
    if (cached != null)
    {
      cache.flush(CACHE_NAME, ID_PREFIX + cached.getId().toExternalString());
    }
  }

  private CacheEh getCache()
  {
    CacheEh cache = CacheEhService.Factory.getInstance().getCache();
    // The named cache is created on first use, so the put, get and flush calls never find it
    // missing.
    if (!cache.exists(CACHE_NAME))
    {
      cache.addCache(CACHE_NAME);
    }
    return cache;
  }
}
