/*
 * Generic data access for one mapped type T. It builds select, insert, update and delete queries
 * from a DbObjectMap and runs each through a persistence manager inside a privileged block. It
 * keeps an optional per-object result cache and an optional query cache in step with every write.
 * Reads consult the caches only while the connection manager reports no open transaction; writes
 * check a permission when a target is set, execute, and then put or evict cached objects. Caches,
 * the persistence service and the bundle manager come from constructor arguments when present,
 * otherwise from lazily built caches or from factories.
 */
package blackboard.persist.dao.impl;

import blackboard.data.Identifiable;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.schema.DatabaseDefinition;
import blackboard.persist.BbPersistenceManager;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.KeyNotFoundException;
import blackboard.persist.PersistPermission;
import blackboard.persist.PersistUtil;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.ResultCache;
import blackboard.persist.dao.SelectQueryCache;
import blackboard.persist.impl.DeleteByIdQuery;
import blackboard.persist.impl.InsertQuery;
import blackboard.persist.impl.Query;
import blackboard.persist.impl.QueryUtil;
import blackboard.persist.impl.SelectQuery;
import blackboard.persist.impl.SimpleSelectQuery;
import blackboard.persist.impl.UpdateQuery;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.annotation.AnnotationMappingFactory;
import blackboard.persist.impl.mapping.annotation.Cacheable;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.monitor.cache.CacheMonitorServiceFactory;
import blackboard.platform.persistence.PersistenceService;
import blackboard.platform.persistence.PersistenceServiceFactory;
import blackboard.platform.persistence.impl.Bb6PersistenceService;
import blackboard.platform.security.SecurityUtil;
import blackboard.util.CollectionUtils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects are checked by the inherited validate before persist decides between insert and update.
 */
public final class DAOSupport<T extends Identifiable> extends DAOValidation<T>
{
  /**
   * Passed to persist to mean "build the default InsertQuery or UpdateQuery from the map".
   */
  public static final Optional<Query> ABSENT_QUERY = Optional.absent();
  private static final DatabaseDefinition DEFAULT_DATABASE_DEFINITION = DatabaseDefinition.Standard;
  private static final String CREATE_PERMISSION = "create";
  private static final String MODIFY_PERMISSION = "modify";
  private static final String DELETE_PERMISSION = "delete";
  /**
   * Used only by the public evict methods; the internal eviction paths silently skip when no
   * result cache exists.
   */
  private static final String CACHE_NOT_ENABLED_MSG = "Caching is not enabled by the class loaded by this DAO";

  private final DbObjectMap _map;
  private final DatabaseDefinition _dbname;
  private final Optional<Class<T>> _targetClass;
  private final Optional<String> _mapLabel;
  private final Optional<PersistenceService> _persistenceService;
  private final Optional<BundleManager> _bundleManager;
  /**
   * Null unless setPermissionTarget is called, and while null checkPermission performs no security
   * check.
   */
  private String _permissionTarget;
  /**
   * When present, these overrides take precedence over the memoized suppliers below.
   */
  private final Optional<ResultCache<T>> _resultCacheOverride;
  private final Optional<SelectQueryCache<T>> _queryCacheOverride;

  public DAOSupport(Class<T> cls)
  {
    this(cls, DatabaseDefinition.Standard);
  }

  public DAOSupport(Class<T> cls, DatabaseDefinition dbname)
  {
    // The mapping is derived from the annotations on cls.
    this(Optional.of(cls), AnnotationMappingFactory.getMap(cls), Optional.<String>absent(), dbname);
  }

  public DAOSupport(Class<T> cls, DbObjectMap map, Optional<String> mapLabel)
  {
    this(Optional.of(cls), map, mapLabel, DEFAULT_DATABASE_DEFINITION);
  }

  public DAOSupport(DbObjectMap map)
  {
    // Without a target class the result cache supplier returns absent, so this DAO never caches.
    this(Optional.<Class<T>>absent(), map, Optional.<String>absent(), DEFAULT_DATABASE_DEFINITION);
  }

  private DAOSupport(Optional<Class<T>> cls,
                     DbObjectMap map,
                     Optional<String> mapLabel,
                     DatabaseDefinition dbname)
  {
    // Every cache and service is absent here, so the memoized suppliers and the factory-backed
    // suppliers supply them on demand.
    this(cls, map, mapLabel, dbname, Optional.<ResultCache<T>>absent(), Optional.<SelectQueryCache<T>>absent(),
         Optional.<PersistenceService>absent(), Optional.<BundleManager>absent());
  }

  /**
   * Allows for complete construction of the DAOSupport class.
   *
   * @param cls           the target class of the map, may be absent
   * @param map           the map, cannot be null
   * @param mapLabel      the label, may be absent, cannot be null
   * @param dbname        the database definition, cannot be null
   * @param resultCache   the result cache, cannot be null, but may be <code>Optional.absent()</code>
   * @param queryCache    the query cache, cannot be null, but may be <code>Optional.absent()</code>
   * @param psvc          the service, cannot be null
   * @param bundleManager the bundle manager, cannot be null
   */
  DAOSupport(Optional<Class<T>> cls,
             DbObjectMap map,
             Optional<String> mapLabel,
             DatabaseDefinition dbname,
             Optional<ResultCache<T>> resultCache,
             Optional<SelectQueryCache<T>> queryCache,
             Optional<PersistenceService> psvc,
             Optional<BundleManager> bundleManager)
  {
    _map = Preconditions.checkNotNull(map);
    _mapLabel = Preconditions.checkNotNull(mapLabel);
    _targetClass = Preconditions.checkNotNull(cls);
    _dbname = Preconditions.checkNotNull(dbname);
    _persistenceService = Preconditions.checkNotNull(psvc);
    _bundleManager = Preconditions.checkNotNull(bundleManager);

    _resultCacheOverride = Preconditions.checkNotNull(resultCache);
    // A result cache override needs a @Cacheable target class, and a query cache override needs a
    // result cache override; violations throw IllegalStateException.
    if (_resultCacheOverride.isPresent())
    {
      Preconditions.checkState(cls.isPresent(), "You cannot specify a result cache without a target class defined");
      Preconditions.checkState(isCacheAnnotated(cls.get()), "The mapping class must be annotated with the @Cacheable annotation");
    }
    _queryCacheOverride = Preconditions.checkNotNull(queryCache);
    if (_queryCacheOverride.isPresent())
    {
      Preconditions.checkState(_resultCacheOverride.isPresent(), "A result cache must be configured when using a query cache");
    }
  }


  private boolean isCacheAnnotated(Class<T> mappingClass)
  {
    return mappingClass.isAnnotationPresent(Cacheable.class);
  }

  public DbObjectMap getMap()
  {
    return _map;
  }

  public T loadById(Id id) throws PersistenceRuntimeException, KeyNotFoundException
  {
    // A cache hit returns without touching the database; cachedResult is absent while in a
    // transaction or when no result cache exists.
    Optional<T> result = cachedResult(id);
    if (result.isPresent())
    {
      return result.get();
    }
    // Selects by the mapped "id" property and goes through load, so a missing row raises
    // KeyNotFoundException and a found one is cached.
    SimpleSelectQuery q = new SimpleSelectQuery(_map, "o");
    q.getCriteria().add(q.getCriteria().equal("id", id));
    return loadById(q);
  }

  T loadById(SelectQuery query) throws PersistenceRuntimeException, KeyNotFoundException
  {
    return cache(load(query));
  }

  public List<T> loadByIds(List<Id> ids) throws PersistenceRuntimeException
  {
    // Output keeps the input order and uses null for invalid or unfound ids. For example, ids [a,
    // bad, b] give idsMap {a, b} and invalidIndexes [1], and after loading [A, B] the insert
    // yields [A, null, B]. Because invalid indexes are collected in ascending order, each insert
    // lands at its original position. Duplicate valid ids collapse into one map entry, so the
    // result is then shorter than the input.
    if (CollectionUtils.notEmpty(ids))
    {
      SimpleSelectQuery q = QueryUtil.buildInSelectQuery(ids, _map, "id");
      List<Integer> invalidIndexes = new ArrayList<Integer>();
      Map<Id, T> idsMap = new LinkedHashMap<Id, T>();
      int i = 0;
      for (Id id : ids)
      {
        if (Id.isValid(id))
        {
          idsMap.put(id, null);
        } else
        {
          invalidIndexes.add(i);
        }
        i++;
      }

      for (T t : loadList(q))
      {
        idsMap.put(t.getId(), t);
      }

      List<T> objectList = new ArrayList<T>(idsMap.values());
      for (int index : invalidIndexes)
      {
        objectList.add(index, null);
      }
      return objectList;

    } else
    {
      // An empty input returns an immutable empty list without running a query.
      return Collections.emptyList();
    }
  }

  public List<T> loadAll() throws PersistenceRuntimeException
  {
    // The select has no criteria, so every mapped row is read; the query cache applies only if
    // this query is marked cacheable.
    SimpleSelectQuery q = new SimpleSelectQuery(_map, "a");
    return loadList(q);
  }

  public void persist(T t) throws PersistenceRuntimeException
  {
    persist(t, ABSENT_QUERY, ABSENT_QUERY);
  }

  public void persist(T t, Query insertQuery)
  {
    persist(t, Optional.of(insertQuery), ABSENT_QUERY);
  }

  public void persist(T t, Optional<? extends Query> insertQuery, Optional<? extends Query> updateQuery)
  {
    validate(t);
    // The insert-or-update decision comes from PersistUtil based on t and the map, and it is made
    // after validation so invalid objects never reach the database.
    boolean requiresInsert = PersistUtil.willRequireInsert(t, _map);

    if (requiresInsert)
    {
      if (insertQuery.isPresent())
      {
        insert(t, insertQuery.get());
      } else
      {
        insert(t);
      }

    } else
    {
      if (updateQuery.isPresent())
      {
        update(t, updateQuery.get());
      } else
      {
        update(t);
      }
    }
  }

  public void insert(T t) throws PersistenceRuntimeException
  {
    Query query = new InsertQuery(_map, t);
    insert(t, query);
  }

  /**
   * The insert query must leave a valid id on t. If the container rejects that id, a localized
   * PersistenceRuntimeException is thrown and t is not cached.
   */
  public void insert(T t, Query query)
  {
    checkPermission(CREATE_PERMISSION);
    execute(query);
    if (!getPersistenceManager().getContainer().isValidId(t.getId()))
    {
      String errorMsg = buildMessage("db.persist.err.id.unset");
      throw new PersistenceRuntimeException(errorMsg);
    }
    cache(t);
  }

  public void update(T t) throws PersistenceRuntimeException
  {
    Query query = new UpdateQuery(_map, t);
    update(t, query);
  }

  public void update(T t, Query query) throws PersistenceRuntimeException
  {
    checkPermission(MODIFY_PERMISSION);
    execute(query);
    // Outside a transaction the updated object replaces the cached copy; inside one, cache evicts
    // it instead.
    cache(t);
  }

  public void delete(T t) throws PersistenceRuntimeException
  {
    // Only the object's id is used; the delete runs through deleteById and its permission check.
    deleteById(t.getId());
  }

  public void deleteById(Id id) throws PersistenceRuntimeException
  {
    delete(id, new DeleteByIdQuery(_map, "id", id));
  }

  public void delete(T t, Query query) throws PersistenceRuntimeException
  {
    delete(t.getId(), query);
  }

  public void delete(Id id, Query query) throws PersistenceRuntimeException
  {
    checkPermission(DELETE_PERMISSION);
    execute(query);
    // Only this id is evicted, and only after the query ran without throwing.
    evictInternal(id);
  }

  /**
   * An arbitrary delete query may remove any number of rows, so the whole result cache is cleared
   * rather than single entries.
   */
  public void delete(Query q) throws PersistenceRuntimeException
  {
    checkPermission(DELETE_PERMISSION);
    execute(q);
    evictAllInternal();
  }

  private void checkPermission(String permission)
  {
    String target = getPermissionTarget();
    if (target != null)
    {
      SecurityUtil.checkPermission(new PersistPermission(target, permission));
    }
  }

  public String getPermissionTarget()
  {
    return _permissionTarget;
  }

  public void setPermissionTarget(String permissionTarget)
  {
    _permissionTarget = permissionTarget;
  }

  public void execute(Query query) throws PersistenceRuntimeException
  {
    try
    {
      // doPrivileged stops permission checks at this frame, so the database work runs with this
      // code's own permissions. Unchecked exceptions from the action propagate unwrapped and
      // bypass the mapping below.
      AccessController.doPrivileged(new DAOPrivilegedAction(query));
    } catch (PrivilegedActionException pae)
    {
      // KeyNotFoundException and SQLException share the database message,
      // ConnectionNotAvailableException gets its own, and anything else wraps the
      // PrivilegedActionException itself. The original exception is kept as the cause, which load
      // relies on.
      Exception pException = pae.getException();
      if (pException instanceof KeyNotFoundException)
      {
        String errorMsg = buildMessage("db.persist.err.database");
        throw new PersistenceRuntimeException(errorMsg, pException);
      }
      if (pException instanceof SQLException)
      {
        String errorMsg = buildMessage("db.persist.err.database");
        throw new PersistenceRuntimeException(errorMsg, pException);
      }
      if (pException instanceof ConnectionNotAvailableException)
      {
        String errorMsg = buildMessage("db.persist.err.no.connection");
        throw new PersistenceRuntimeException(errorMsg, pException);
      }
      String msg = buildMessage("db.persist.err.unknown");
      throw new PersistenceRuntimeException(msg, pae);
    } finally
    {
      // The query is closed on success and on failure; loadList and loadResult still read its
      // results after execute returns.
      query.close();
    }
  }

  public T load(SelectQuery query) throws KeyNotFoundException, PersistenceRuntimeException
  {
    try
    {
      // A KeyNotFoundException that execute wrapped as a cause is unwrapped, so callers see the
      // checked exception. The one thrown by checkSingleResult is not a
      // PersistenceRuntimeException and passes through directly.
      List<T> results = loadList(query);
      checkSingleResult(results);
      return results.get(0);
    } catch (PersistenceRuntimeException e)
    {
      if (e.getCause() instanceof KeyNotFoundException)
      {
        throw (KeyNotFoundException) e.getCause();
      } else
      {
        throw e;
      }
    }
  }

  public <R> R loadResult(SelectQuery query, Class<R> resultType) throws KeyNotFoundException, PersistenceRuntimeException
  {
    // The single-result check runs on the raw result list, then the value returned is
    // query.getResult() cast to R and cached under resultType.
    Optional<R> result = cachedQueryResult(query, resultType);
    if (result.isPresent())
    {
      return result.get();
    } else
    {
      execute(query);
      List<Object> results = query.getResults();
      checkSingleResult(results);
      return cacheQueryResult(query, resultType);
    }
  }

  private void checkSingleResult(List<?> result) throws KeyNotFoundException
  {
    if (result.isEmpty())
    {
      String msg = buildMessage("db.persist.err.not.found");
      throw new KeyNotFoundException(msg);
    }
    // Zero rows raise KeyNotFoundException; two or more raise IllegalArgumentException through
    // Preconditions.
    Preconditions.checkArgument(result.size() == 1, "More than one result was found for a single result query");
  }

  public List<T> loadList(SelectQuery query) throws PersistenceRuntimeException
  {
    // A cached list is returned only for queries marked cacheable and outside a transaction;
    // otherwise the query runs and its results are returned.
    Optional<List<T>> result = cachedQueryResult(query);
    if (result.isPresent())
    {
      return result.get();
    } else
    {
      execute(query);
      return cacheQuery(query);
    }
  }

  private boolean isResultCacheable()
  {
    // Excluding transactions keeps objects read or written inside an uncommitted transaction out
    // of the shared cache.
    return hasResultCache() && !isInTransaction();
  }

  private boolean isQueryCacheable(SelectQuery query)
  {
    if (query.isCacheable())
    {
      // A query marked cacheable on a DAO with no query cache throws IllegalStateException instead
      // of running uncached.
      Preconditions.checkState(hasQueryCache(), "Query was marked as cacheable, but the result/query cache is not enabled");
      return !isInTransaction();
    } else
    {
      return false;
    }
  }

  private boolean isInTransaction()
  {
    DatabaseContainer container = getContainer();
    ConnectionManager cm = container.getBbDatabase().getConnectionManager();
    return cm.isInTransaction(null);
  }

  @SuppressWarnings("unchecked")
  private T cache(T t)
  {
    // Inside a transaction the written object is evicted rather than stored, so later reads after
    // the transaction fetch it from the database.
    if (isResultCacheable())
    {
      ResultCache<T> resultCache = getResultCache();
      resultCache.putResult(t);
    } else if (hasResultCache() && isInTransaction())
    {
      evict(t);
    }
    return t;
  }

  @SuppressWarnings("unchecked")
  private Optional<T> cachedResult(Id id)
  {
    Optional<T> t = Optional.absent();
    if (isResultCacheable())
    {
      ResultCache<T> resultCache = getResultCache();
      t = resultCache.getResultById(id);
    }
    return t;
  }

  @SuppressWarnings("unchecked")
  private List<T> cacheQuery(SelectQuery query)
  {
    // The query results are returned either way; the cast to List<T> relies on the query having
    // been built from this DAO's map.
    if (isQueryCacheable(query))
    {
      SelectQueryCache<T> queryCache = getQueryCache();
      queryCache.putResults(query);
    }
    return (List<T>) query.getResults();
  }

  @SuppressWarnings("unchecked")
  private Optional<List<T>> cachedQueryResult(SelectQuery query)
  {
    if (isQueryCacheable(query))
    {
      SelectQueryCache<T> queryCache = getQueryCache();
      return queryCache.getResults(query);
    }
    return Optional.absent();
  }

  @SuppressWarnings("unchecked")
  private <R> R cacheQueryResult(SelectQuery query, Class<R> resultType)
  {
    // The result is read before caching, so it is returned even when the query is not cacheable.
    R result = (R) query.getResult();
    if (isQueryCacheable(query))
    {
      SelectQueryCache<T> queryCache = getQueryCache();
      queryCache.putResult(query, resultType);
    }
    return result;
  }

  @SuppressWarnings("unchecked")
  private <R> Optional<R> cachedQueryResult(SelectQuery query, Class<R> resultType)
  {
    if (isQueryCacheable(query))
    {
      SelectQueryCache<T> queryCache = getQueryCache();
      return queryCache.getResult(query, resultType);
    }
    return Optional.absent();
  }

  public void evictAll()
  {
    // The public evictAll throws IllegalStateException without a result cache, unlike
    // evictAllInternal, which the delete paths use.
    Preconditions.checkState(hasResultCache(), CACHE_NOT_ENABLED_MSG);
    evictAllInternal();
  }

  public void evict(T t)
  {
    Preconditions.checkNotNull(t);
    evict(t.getId());
  }

  public void evict(Id id)
  {
    Preconditions.checkNotNull(id);
    Preconditions.checkState(hasResultCache(), CACHE_NOT_ENABLED_MSG);
    evictInternal(id);
  }

  private void evictAllInternal()
  {
    if (hasResultCache())
    {
      getResultCache().removeAllResults();
    }
  }

  private void evictInternal(Id id)
  {
    if (hasResultCache())
    {
      getResultCache().removeResult(id);
    }
  }

  /**
   * Both checks throw IllegalStateException. On success, the other DAO's result cache is handed to
   * this DAO's query cache through associateResultCache.
   */
  public void associateQueryCache(DAOSupport<?> daoSupport)
  {
    Preconditions.checkState(daoSupport.hasResultCache(), "simpleDAO does not have a result cache");
    Preconditions.checkState(hasQueryCache(), "This DAO does not have a query cache");
    //noinspection unchecked
    SelectQueryCache<T> queryCache = getQueryCache();
    queryCache.associateResultCache(daoSupport.getResultCache());
  }

  public void associateQueryCache(SimpleDAO<?> simpleDAO)
  {
    associateQueryCache(simpleDAO.getDAOSupport());
  }

  /**
   * Messages are looked up by key in the "platform" bundle of the current bundle manager.
   */
  private String buildMessage(String key)
  {
    return buildMessage(key, new Object[0]);
  }

  private String buildMessage(String key, Object[] args)
  {
    return getBundleManager().getBundle("platform").getString(key, args);
  }

  /**
   * Runs the query on the persistence manager and returns null; results stay on the query object
   * for the caller to read.
   */
  private class DAOPrivilegedAction implements PrivilegedExceptionAction<Object>
  {
    private final Query _query;

    public DAOPrivilegedAction(Query query)
    {
      _query = Preconditions.checkNotNull(query);
    }

    public Object run() throws Exception
    {
      getPersistenceManager().runDbQuery(_query);
      return null;
    }
  }

  /**
   * Used with Optional.or, so the factory is called only when no service was injected, and again
   * on every such call since this supplier is not memoized.
   */
  private final static Supplier<PersistenceService> PERSISTENCE_SERVICE_SUPPLIER = new Supplier<PersistenceService>()
  {
    @Override
    public PersistenceService get()
    {
      return PersistenceServiceFactory.getInstance();
    }
  };
  private final static Supplier<BundleManager> BUNDLE_MANAGER_SUPPLIER = new Supplier<BundleManager>()
  {
    @Override
    public BundleManager get()
    {
      return BundleManagerFactory.getInstance();
    }
  };
  private final Supplier<Optional<ResultCache<T>>> _resultCacheSupplier = Suppliers.memoize(new Supplier<Optional<ResultCache<T>>>()
  {
    public Optional<ResultCache<T>> get()
    {
      if (_targetClass.isPresent())
      {
        Class<T> targetClass = _targetClass.get();
        String cacheName = getCacheName(targetClass, _mapLabel);
        if (isCacheAnnotated(targetClass))
        {
          return Optional.<ResultCache<T>>of(new DefaultResultCache<T>(cacheName, targetClass, _map,
                                                                       CacheEhService.Factory.getInstance(),
                                                                       getContainer(), LogServiceFactory.getInstance()));
        }
      }
      return Optional.absent();
    }
  });

  /**
   * hasResultCache being true implies a target class exists, through either the constructor check
   * or the first supplier, so _targetClass.get() cannot fail here. For a class a.b.C with no label
   * the cache is named "a.b.C.query".
   */
  private final Supplier<Optional<SelectQueryCache<T>>> _queryCacheSupplier = Suppliers.memoize(new Supplier<Optional<SelectQueryCache<T>>>()
  {
    public Optional<SelectQueryCache<T>> get()
    {
      if (hasResultCache())
      {
        String cacheName = getCacheName(_targetClass.get(), _mapLabel) + ".query";
        SelectQueryCache<T> queryCache = new DefaultSelectQueryCache<T>(cacheName, getResultCache(), getContainer(),
                                                                        CacheEhService.Factory.getInstance(),
                                                                        CacheMonitorServiceFactory.getInstance(),
                                                                        LogServiceFactory.getInstance());
        return Optional.of(queryCache);
      }
      return Optional.absent();
    }
  });


  public BbPersistenceManager getPersistenceManager()
  {
    PersistenceService svc = getPersistenceService();
    // Only the Stats definition switches to the statistics database, and it requires the service
    // to be a Bb6PersistenceService; every other definition uses the default manager.
    if (DatabaseDefinition.Stats == _dbname)
    {
      return ((Bb6PersistenceService) svc).getStatsDbPersistenceManager();
    } else
    {
      return svc.getDbPersistenceManager();
    }
  }

  private PersistenceService getPersistenceService()
  {
    return _persistenceService.or(PERSISTENCE_SERVICE_SUPPLIER);
  }

  @SuppressWarnings("unchecked")
  private DatabaseContainer getContainer()
  {
    return getPersistenceManager().getContainer();
  }

  private BundleManager getBundleManager()
  {
    return _bundleManager.or(BUNDLE_MANAGER_SUPPLIER);
  }

  private String getCacheName(Class<T> cls, Optional<String> mapLabel)
  {
    String cacheName = cls.getCanonicalName();
    // With no label, the cache name is just the canonical class name.
    return mapLabel.isPresent() ? String.format("%s.%s", cacheName, mapLabel) : cacheName;
  }

  private ResultCache<T> getResultCache()
  {
    // The override wins; otherwise the supplier's Optional is unwrapped, which throws when absent,
    // so callers check hasResultCache first.
    return _resultCacheOverride.isPresent() ? _resultCacheOverride.get() : _resultCacheSupplier.get().get();
  }

  private boolean hasResultCache()
  {
    return _resultCacheOverride.isPresent() || _resultCacheSupplier.get().isPresent();
  }

  private SelectQueryCache<T> getQueryCache()
  {
    // As with the result cache, callers must confirm hasQueryCache first, because the unwrap
    // throws when the query cache is absent.
    return _queryCacheOverride.isPresent() ? _queryCacheOverride.get() : _queryCacheSupplier.get().get();
  }

  private boolean hasQueryCache()
  {
    return _queryCacheOverride.isPresent() || _queryCacheSupplier.get().isPresent();
  }
}
