package blackboard.persist.dao.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import blackboard.data.Identifiable;
import blackboard.persist.CacheProperties;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.ResultCache;
import blackboard.persist.dao.SelectQueryCache;
import blackboard.persist.impl.QueryKey;
import blackboard.persist.impl.QueryKeyGenerator;
import blackboard.persist.impl.SelectQuery;
import blackboard.platform.log.LogService;
import blackboard.platform.monitor.cache.CacheElementEvent;
import blackboard.platform.monitor.cache.CacheElementListener;
import blackboard.platform.monitor.cache.CacheMonitorEvent;
import blackboard.platform.monitor.cache.CacheMonitorListener;
import blackboard.platform.monitor.cache.CacheMonitorService;
import blackboard.platform.monitor.cache.impl.CacheMonitorImpl;
import blackboard.platform.monitor.impl.MonitorSupport;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * A query cache that stores, for each query, the keys of its results. The results themselves are
 * looked up in the associated result cache. All cached queries are dropped when an element of the
 * result cache is added, updated or removed.
 *
 * @param <T> The type of entity cached in the result cache.
 */
public final class DefaultSelectQueryCache<T extends Identifiable> extends AbstractNativeEhCache<QueryKey, Object> implements SelectQueryCache<T>
{
  /** The set of supported types in which to cache in the query cache. */
  private static final Set<Class<?>> SUPPORTED_TYPES = Sets.newHashSet();
  /**
   * Only immutable scalar types are allowed as single query results, so a cached value cannot be
   * changed by callers.
   */
  static
  {
    Collections.<Class<?>>addAll(SUPPORTED_TYPES, new Class<?>[] {
      String.class, BigDecimal.class, Boolean.class, Byte.class,
      Short.class, Integer.class, Long.class, Float.class,
      Double.class, Byte[].class, Date.class, Time.class, Timestamp.class }) ;
  }

  /** The empty result list. */
  static final List NO_RESULTS = ImmutableList.builder().build();

  /** The result cache in which the results of the queries are stored. */
  private final ResultCache<T> _resultCache;

  /** The database container. */
  private final DatabaseContainer _container;

  /** The cache monitor service to be used in association with the {@code resultCache}. */
  private final CacheMonitorService _cacheMonitorService;

  /** The log service. */
  private final LogService _logService;
  
  /** {@code true} if no exceptions should be handled within the cache, rethrown if encountered. */
  private final boolean _failFast;

  /** The listener predicate to determine if the cache element listener can and should be added. */
  private Predicate<? super CacheMonitorListener> _listenerPredicate = new Predicate<CacheMonitorListener>()
  {
    @Override
    public boolean apply(CacheMonitorListener input)
    {
      // This matches only a listener registered by a query cache with the same name, so one can be
      // found again and not added twice.
      return input instanceof ResultCacheElementListener &&
             ((ResultCacheElementListener) input).getQueryCacheName().equals(getCacheName());
    }
  };

  /**
   * Create an instance.
   *
   * @param cacheName The cache name.
   * @param resultCache The result cache to use.
   * @param container The database container to use.
   * @param cacheService The cache manager to use for defining caches.
   * @param cacheMonitorService The cache monitor service to be used in association with the {@code resultCache}.
   * @param logService The log service.
   */
  DefaultSelectQueryCache(String cacheName, ResultCache<T> resultCache, DatabaseContainer container, CacheEhService cacheService,
                          CacheMonitorService cacheMonitorService, LogService logService)
  {
    this(cacheName, resultCache, container, cacheService, cacheMonitorService, Optional.<CacheProperties>absent(), logService, false);
  }
  
  DefaultSelectQueryCache(String cacheName, ResultCache<T> resultCache, DatabaseContainer container, CacheEhService cacheService,
                          CacheMonitorService cacheMonitorService, Optional<CacheProperties> cacheProperties, LogService logService, boolean failFast)
  {
    super(cacheName, cacheService, cacheProperties);
    
    _resultCache = checkNotNull(resultCache);
    _container = checkNotNull(container);
    _cacheMonitorService = checkNotNull(cacheMonitorService);
    _logService = checkNotNull(logService);
    _failFast = failFast;
  }

  @Override
  public void putResults(SelectQuery query)
  {
    // The key is assigned before the lock is taken, so the finally block releases only a lock that
    // was acquired.
    QueryKey key = null;
    try
    {
      key = generateKey(query);

      // Only one entry for an execution of the query
      acquireWriteLock(key);

      final List<Long> resultKeys;
      List<T> results = query.getResults();
      if(results.isEmpty())
      {
        resultKeys = NO_RESULTS;
      }
      else
      {
        // Prime the result cache with each result
        for(T result : results)
        {
          // The results are put quietly so that priming the result cache does not raise element
          // events that would clear this query cache, including the entry being written.
          _resultCache.putResultQuiet(result);
        }
        resultKeys = FluentIterable.from(results).transform(IDENTIFIABLE_TO_KEY).toList();
      }
      // Only the result keys are stored; the entities live in the result cache.
      put(key, resultKeys);
    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      logError("Error while setting cache results for query: ".concat(String.valueOf(key)), t);
    }
    finally
    {
      if(null != key)
      {
        releaseWriteLock(key);
      }
    }
  }

  public static final Function<Identifiable, Long> IDENTIFIABLE_TO_KEY = new Function<Identifiable, Long>()
  {
    @Override
    public Long apply(Identifiable input)
    {
      return DefaultResultCache.getKey(input.getId());
    }
  };

  @Override
  public Optional<List<T>> getResults(SelectQuery query)
  {
    Optional<List<T>> results = Optional.absent();
    QueryKey key = null;
    boolean keyFound = false;
    try
    {
      key = generateKey(query);

      acquireReadLock(key);

      // The native cache is read directly so that the entry's value can be checked by reference
      // against NO_RESULTS.
      final Element element = getNativeCache().get(key);
      if(element != null)
      {
        keyFound = true;
        final List<Long> resultKeys = (List<Long>) element.getObjectValue();

        // Reference comparison on purpose: an equal but different empty list would take the lookup
        // path and produce an empty list anyway.
        if(NO_RESULTS != resultKeys)
        {
          // The cached cursor was not empty, so populate the results from the result cache
          final List<T> resultList = Lists.newArrayListWithCapacity(resultKeys.size());
          for(Long resultKey : resultKeys)
          {
            Optional<T> result = _resultCache.getResultByKey(resultKey);
            if(result.isPresent())
            {
              resultList.add(result.get());
            }
            else
            {
              // A result is missing from the result cache; the entry is invalidated below
              break;
            }
          }
          // A partial list means some result was evicted; results stays absent so that the entry
          // is dropped.
          if(resultList.size() == resultKeys.size())
          {
            results = Optional.of(resultList);
          }
        }
        else
        {
          final List<T> noResult = NO_RESULTS;
          results = Optional.of(noResult);
        }
      }
    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      logError("Error while getting cache results for query: " + key, t);
      return Optional.absent();
    }
    finally
    {
      if(key != null)
      {
        releaseReadLock(key);
      }
    }

    // The entry is removed outside the read lock, because removal presumably needs the write lock
    // on the same key.
    if(keyFound && !results.isPresent())
    {
      // Removed only after the read lock has been released
      remove(key);
    }
    return results;
  }

  @Override
  public <R> void putResult(SelectQuery query, Class<R> resultType)
  {
    try
    {
      QueryKey key = generateKey(query);

      Optional<R> result = Optional.fromNullable((R) query.<R>getResult());
      checkArgument(result.isPresent(), "Query.getResult must return a result");
      // An absent or wrongly typed result throws here and is logged, or rethrown when fail-fast is
      // set, without being cached.
      checkResultType(result, resultType);
      put(key, result.get());
    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      logError("Error while putting result for query " + query, t);
    }
  }

  @Override
  public <R> Optional<R> getResult(SelectQuery query, Class<R> resultType)
  {
    try
    {
      QueryKey key = generateKey(query);
      Optional<R> result = (Optional<R>) get(key);
      checkResultType(result, resultType);
      return result;
    }
    catch(Throwable t)
    {
      ExceptionUtil.checkForThreadDeath(t);
      logError("Error while putting result for query " + query, t);
      return Optional.absent();
    }
  }
  
  private <R> void checkResultType(Optional<R> queryResult, Class<R> resultType)
  {
    assert SUPPORTED_TYPES.contains(resultType) : "Only boxed primitives and SQL immutable types are supported";
    if(queryResult.isPresent())
    {
      R result = queryResult.get();
      // Note the direction: the check is that resultType can be assigned to the result's class,
      // and for the final types in SUPPORTED_TYPES this amounts to the classes being equal.
      checkArgument(result.getClass().isAssignableFrom(resultType), "Result is not of type %s, found %s", resultType, result.getClass());
    }
  }

  /*
   * Generate the key for the query.
   *
   * @param query The query in which to generate a key against.
   * @return The query key.
   */
  private QueryKey generateKey(SelectQuery query)
  {
    return QueryKeyGenerator.generateKey(query, _container);
  }

  /*
   * Delete all the queries stored in the cache.
   */
  private void removeAllQueries()
  {
    removeAll();
  }

  @Override
  protected void cacheAdded(Cache cache)
  {
    // The listener is attached once the native cache exists, so that result cache changes start
    // clearing the queries.
    associateResultCache(_resultCache);
  }
  
  @Override
  public void associateResultCache(ResultCache<?> resultCache)
  {
    CacheMonitorImpl monitor = (CacheMonitorImpl) _cacheMonitorService.getMonitor(resultCache.getCacheName());
    MonitorSupport<CacheMonitorEvent, CacheMonitorListener> monitorSupport = monitor.getMonitorSupport();

    Optional<CacheMonitorListener> listener = FluentIterable.from(monitorSupport.getListeners()).firstMatch(_listenerPredicate);
    if(!listener.isPresent())
    {
      // Deliver monitor events synchronously and register a listener that drops the cached queries
      monitorSupport.setAsync(false);
      monitor.addMonitorListener(getElementListener());
    }
  }
  
  CacheElementListener getElementListener()
  {
    return new ResultCacheElementListener(this);
  }

  /*
   * Listens for any changes to the underlying result cache and drops
   * all cached queries.
   */
  private static class ResultCacheElementListener implements CacheElementListener
  {
    private final DefaultSelectQueryCache<?> _queryCache;
    
    public ResultCacheElementListener(DefaultSelectQueryCache<?> queryCache)
    {
      _queryCache = checkNotNull(queryCache);
    }
    
    public String getQueryCacheName()
    {
      return _queryCache.getCacheName();
    }

    @Override
    public void elementAdded(CacheElementEvent event)
    {
      _queryCache.removeAllQueries();
    }

    @Override
    public void elementRemoved(CacheElementEvent event)
    {
      _queryCache.removeAllQueries();
    }

    @Override
    public void elementUpdated(CacheElementEvent event)
    {
      _queryCache.removeAllQueries();
    }

    @Override
    public void elementEvicted(CacheElementEvent event)
    {
      // ok to have stale rows, they may even be deleted
    }

    @Override
    public void elementExpired(CacheElementEvent event)
    {
      // ok to have stale rows, they may even be deleted
    }
  }
  
  @Override
  protected CacheProperties getCacheProperties(String cacheName)
  {
    // Each node clears its own queries through result cache events, so cluster invalidation is
    // switched off for this cache.
    return new CacheProperties(cacheName).needsClusterInvalidation(false);
  }

  //Log an error.
  private void logError(String message, Throwable t)
  {
    log(message, t, LogService.Verbosity.ERROR);
  }

  private void log(String message, Throwable t, LogService.Verbosity verbosity)
  {
    // In fail-fast mode every logged error is rethrown as unchecked, which turns the catch blocks
    // above into pass-through.
    if(_failFast)
    {
      throw Throwables.propagate(t);
    }
    _logService.getDefaultLog().log(message, t, verbosity);
  }
}
