package blackboard.persist.dao.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import blackboard.data.Identifiable;
import blackboard.persist.CacheProperties;
import blackboard.persist.DatabaseContainer;
import blackboard.persist.Id;
import blackboard.persist.PersistenceException;
import blackboard.persist.PkId;
import blackboard.persist.cache.CacheEhService;
import blackboard.persist.dao.ResultCache;
import blackboard.persist.impl.DbUnmarshaller;
import blackboard.persist.impl.OracleCompatibleCapturingStatement;
import blackboard.persist.impl.ParameterMapResultSet;
import blackboard.persist.impl.mapping.DbObjectMap;
import blackboard.persist.impl.mapping.Mapping;
import blackboard.platform.log.LogService;
import blackboard.util.ExceptionUtil;

import com.google.common.base.Optional;
import com.google.common.base.Supplier;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSortedMap;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A result cache backed by a native Ehcache cache.
 *
 * @param <T> The type of entity being cached.
 */
public final class DefaultResultCache<T extends Identifiable> extends AbstractNativeEhCache<Long, Object> implements ResultCache<T>
{
  /** The map entry key in which the column names are cached. */
  private static final long COLUMN_NAMES_KEY = -1;

  /** The map entry key in which the types are cached. */
  private static final long TYPES_KEY = -2;

  /** The class of the type of domain object being cached. */
  private final Class<T> _targetClass;

  /** The map that describes the mappings for the entity type. */
  private final DbObjectMap _map;

  /** The database container. */
  private final DatabaseContainer _container;

  /** The log service. */
  private final LogService _logService;

  /**
   * Create an instance.
   *
   * @param cacheName The name of the cache.
   * @param targetClass The class of the type of domain object being cached.
   * @param map The map that describes the mappings for the entity type.
   * @param cacheService The cache manager to use for defining caches.
   * @param container The database container to use.
   * @param logService The log service to use.
   */
  public DefaultResultCache(String cacheName, Class<T> targetClass, DbObjectMap map,
                            CacheEhService cacheService, DatabaseContainer container, LogService logService)
  {
    // Without explicit cache properties, the base cache decides how the cache is configured.
    this(cacheName, targetClass, map, cacheService, container, Optional.<CacheProperties>absent(), logService);
  }
  
  DefaultResultCache(String cacheName, Class<T> targetClass, DbObjectMap map, CacheEhService cacheService,
                     DatabaseContainer container, Optional<CacheProperties> cacheProperties, LogService logService)
  {
    // The base cache is set up before the fields below are assigned, so anything it calls back
    // into during construction sees them still null.
    super(cacheName, cacheService, cacheProperties);
    
    _targetClass = checkNotNull(targetClass);
    _map = checkNotNull(map);
    _container = checkNotNull(container);
    // The log service is not null-checked here, so a null one fails only when an error is logged.
    _logService = logService;
  }

  @Override
  public Class<T> getTargetClass()
  {
    return _targetClass;
  }
  
  protected DbObjectMap getMap()
  {
    return _map;
  }

  @Override
  public Optional<T> getResult(T t)
  {
    checkNotNull(t, "The entity cannot be null");
    return getResultById(t.getId());
  }

  /*
   * Get the cache key from the Id.
   *
   * @param id The id from which get the key.
   * @return The cache key.
   */
  public static Long getKey(Id id)
  {
    // These are assertions only, so with assertions disabled a non-PkId id fails at the cast with
    // a ClassCastException instead.
    assert id instanceof PkId : "Id was not a PkId";
    assert id.isSet() : "An unset id was found";
    return ((PkId)id).getKey();
  }

  @Override
  public Optional<T> getResultById(Id id)
  {
    checkNotNull(id, "The id cannot be null");
    checkArgument(id.isSet(), "The id is not set: %s", id);
    
    // Cache entries are keyed by the numeric primary key of the id.
    Long key = getKey(id);
    return getResultByKey(key);
  }

  @Override
  public Optional<T> getResultByKey(Long key)
  {
    // Any failure while reading or unmarshalling is logged and reported as a miss, so callers fall
    // back to the database.
    try
    {
      Optional<Object> parameters = this.get(key);
      if(parameters.isPresent())
      {
        // The cached entry is only the parameter array; column labels and SQL types come from the
        // shared entries under the negative keys.
        ParameterMapResultSet resultSet = new ParameterMapResultSet(getColumnLabels(), (Object[])parameters.get(), getSqlTypes());
        return unmarshall(resultSet);
      }
    }
    catch(Throwable t)
    {
      // ThreadDeath is rethrown, and every other throwable is swallowed here.
      ExceptionUtil.checkForThreadDeath(t);
      logError("Error while getting cached result for key: " + key, t);
    }
    return Optional.<T>absent();
  }

  @Override
  public void putResult(T t)
  {
    putResultInternal(t, false);
  }
  
  @Override
  public void putResultQuiet(T t)
  {
    putResultInternal(t, true);
  }

  private void putResultInternal(T t, boolean quiet)
  {
    checkNotNull(t);
    checkArgument(_targetClass.isAssignableFrom(t.getClass()),
                  "Only results of return type %s may be cached, found %s",
                  _targetClass.getCanonicalName(), t.getClass().getCanonicalName());
    Id id = t.getId();
    checkArgument(id instanceof PkId, "Id must be a PkId");
    checkArgument(id.isSet(), "Id must be set");
    // Keys must be positive so that an entity never overwrites the metadata entries at -1 and -2.
    checkArgument(((PkId)id).getKey() > 0, "Key must be greater than zero");

    try
    {
      Long key = getKey(id);
      // Marshalling also stores the SQL types under TYPES_KEY before the entity itself is cached.
      Object[] parameters = getParameters(t);
      // The quiet variant is used when priming from query results, presumably so that monitor
      // listeners are not triggered and the query cache stays intact.
      if(quiet)
      {
        this.putQuiet(key, parameters);
      }
      else
      {
        this.put(key, parameters);
      }
    }
    catch(Throwable th)
    {
      ExceptionUtil.checkForThreadDeath(th);
      logError("Error while putting result: " + t, th);
    }
  }

  @Override
  public void removeResult(Id id)
  {
    // Unlike the lookup methods, a null or unset id is not checked here and fails inside getKey.
    this.remove(getKey(id));
  }

  @Override
  public void removeAllResults()
  {
    this.removeAll();
  }

  //Log an error.
  private void logError(String message, Throwable t)
  {
    _logService.getDefaultLog().logError(message, t);
  }

  /**
   * Marshalls the entity into a result set of its mapped column values.
   *
   * @param entity The domain object to marshall
   * @return The result set.
   */
  ParameterMapResultSet marshall(T entity)
  {
    OracleCompatibleCapturingStatement stmt = prepareStatement(entity);
    return new ParameterMapResultSet(getColumnLabels(), stmt.getParameters(), getSqlTypes());
  }

  /*
   * Get the parameters for the statement from the domain object.
   *
   * @param entity The domain object to marshall
   * @return The query parameters.
   */
  private Object[] getParameters(T entity)
  {
    return prepareStatement(entity).getParameters();
  }

  
  /*
   * Get the cache entry that has the column names.
   *
   * @return The cache entry that has the column names. If the cache is not populated, create
   *         the entry with the column names.
   */
  private Map<String,Integer> getColumnLabels()
  {
    // Labels are computed once and cached; if the entry has been evicted, the supplier rebuilds
    // it.
    Optional<Object> columnLabels = this.get(COLUMN_NAMES_KEY);
    return (Map<String,Integer>) columnLabels.or(_columnLabelSupplier);
  }

  private final Supplier<?> _columnLabelSupplier = new Supplier<Map<String,Integer>>()
  {
    @Override
    public Map<String, Integer> get()
    {
      // Positions are 1-based, like JDBC parameter indexes, and follow the mapping list order; for
      // example, mappings with columns (a) and (b, c) give a=1, b=2, c=3.
      int position = 1;
      Map<String, Integer> columnLabels = new HashMap<String, Integer>();
      for(Mapping mapping : _map.getMappingList())
      {
        for(String column : mapping.getColumns())
        {
          Integer previous = columnLabels.put(column, position++);
          assert previous == null : "A duplicate column was added: " + column;
        }
      }
      // The mutable map is cached while callers get a sorted immutable copy, so a cache hit and a
      // rebuild may return different map types.
      putQuiet(COLUMN_NAMES_KEY, columnLabels, true);
      return ImmutableSortedMap.copyOf(columnLabels);
    }
  };
  
  /*
   * Get the cache entry that has the column types.
   *
   * @return The cache entry that has the column types.
   */
  private Integer[] getSqlTypes()
  {
    // This assumes some entity has already been marshalled; if the types entry is missing or was
    // evicted, Optional.get throws and getResultByKey reports a miss.
    return (Integer[]) get(TYPES_KEY).get();
  }

  /*
   * Prepare the statement for execution by transforming the object into
   * parameters for the statement.
   *
   * @param entity The entity to marshall into the statement.
   * @return The statement with the sql and parameters.
   */
  private OracleCompatibleCapturingStatement prepareStatement(T entity)
  {
    OracleCompatibleCapturingStatement stmt = new OracleCompatibleCapturingStatement();
    int position = 1;
    for(Mapping mapping : _map.getMappingList())
    {
      try
      {
        Object targetValue = _map.getTargetValue(entity, mapping.getName());
        int numCols = mapping.marshall(_container, stmt, position, targetValue);
        // Each mapping must fill exactly as many parameters as it has columns, or the later
        // positions no longer line up with the column labels.
        assert numCols == mapping.getColumns().length : "The mapping marshalled fewer columns than expected";
        position += numCols;
      }
      catch(PersistenceException|SQLException e)
      {
        throw Throwables.propagate(e);
      }
    }
    // The types are rewritten on every marshall; they are assumed to be the same for every entity
    // of this type.
    putQuiet(TYPES_KEY, stmt.getSqlTypes(), true);
    return stmt;
  }

  /**
   * Unmarshalls the result set by executing the unmarshaller on the container.
   *
   * @param rs The result set.
   * @return The domain object.
   */
  Optional<T> unmarshall(ResultSet rs)
  {
    DbUnmarshaller unmarshaller = _map.getUnmarshaller();
    // The unmarshaller is taken from the map and initialised for each call with this result set.
    unmarshaller.init(_container, rs);
    try
    {
      return Optional.<T>fromNullable((T)unmarshaller.unmarshall());
    }
    catch(SQLException | PersistenceException e)
    {
      throw Throwables.propagate(e);
    }
  }
}
