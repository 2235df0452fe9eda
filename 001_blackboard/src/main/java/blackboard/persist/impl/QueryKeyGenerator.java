/*
 * Produces a QueryKey for a cacheable select by posing as a JDBC Connection. It passes itself to
 * the query's own prepareStatement and records the SQL the query prepares, and the capturing
 * statement it hands back records what the query binds. Nothing reaches a database. Keys for
 * queries that report a unique identity are memoized in a static cache keyed by the query object.
 * Those lookups assert, when assertions are on, that the query's equals and hashCode agree with
 * the keys it generates. Any other query gets a freshly built key on each call.
 */
package blackboard.persist.impl;

import blackboard.persist.DatabaseContainer;
import blackboard.persist.PersistenceException;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class QueryKeyGenerator extends AbstractPartialJDBCImplementation implements Connection
{
  /**
   * Each load builds a new generator, so the captured _sql and _stmt state is never shared between
   * queries or threads.
   */
  private static final CacheLoader<SelectQuery, QueryKey> QUERY_KEY_LOADER =
      new CacheLoader<SelectQuery, QueryKey>()
      {
        @Override
        public QueryKey load(final SelectQuery query) throws Exception
        {
          return new QueryKeyGenerator().generateKey(query);
        }
      };

  /**
   * Keyed by the SelectQuery itself, so lookups depend on its equals and hashCode; an entry is
   * dropped five minutes after its last access.
   */
  private static final LoadingCache<SelectQuery, QueryKey> QUERY_KEY_CACHE =
      CacheBuilder.newBuilder()
          .expireAfterAccess(5, TimeUnit.MINUTES)
          .build(QUERY_KEY_LOADER);

  /**
   * Set by prepareStatement(String); if a query prepares more than once, the last call wins.
   */
  private String _sql;
  private OracleCompatibleCapturingStatement _stmt;

  /**
   * Generates a new {@code QueryKey} for the provided {@code SelectQuery} and {@code DatabaseContainer}.
   * <p>
   * If 2 or more calls to this method are made passing equal {@code SelectQuery} instances and generating different
   * {@code QueryKey}s, it could indicate that the query has not properly implemented {@code equals(Object)} and
   * {@code hashCode()}. Queries reporting {@code hasUniqueIdentity()} as {@code true} have their keys cached here.
   * Alternatively, the query's equals method should be fixed.
   */
  public static QueryKey generateKey(final SelectQuery query, final DatabaseContainer container)
  {
    Preconditions.checkArgument(query.isCacheable(), "Keys can only be generated for cachable queries");

    // init has to run before the statement is built, because building can read the database; for
    // example, PagedUnmarshallSelectQuery checks isSqlServer while writing its SQL.
    query.init(container.getBbDatabase(), container);

    if (query.hasUniqueIdentity())
    {
      // Both checks run only when assertions are enabled, and each can prepare the query again to
      // build a comparison key.
      assert queryKeysNotDuplicated(query) : "Attempt to add duplicate QueryKey. Query " +
                                             query.getClass() + " [" + query + "] likely has an " +
                                             "incorrect equals or hashCode implementation";
      assert cachedKeyMatches(query) : "Equal SelectQuery instances generated a different QueryKey." +
                                       " Query " + query.getClass() + " [" + query + "] likely has " +
                                       "an incorrect equals or hashCode implementation";
      // Returns the cached key or loads and stores one; a checked failure in the loader is wrapped
      // in an UncheckedExecutionException.
      return QUERY_KEY_CACHE.getUnchecked(query);
    }

    // Queries without a unique identity are keyed afresh on each call and never stored.
    return loadUnchecked(query);
  }

  /**
   * load declares Exception, so Throwables.propagate rethrows unchecked exceptions and errors as
   * they are and wraps checked ones in a RuntimeException.
   */
  private static QueryKey loadUnchecked(final SelectQuery query)
  {
    try
    {
      return QUERY_KEY_LOADER.load(query);
    }
    catch (Exception e)
    {
      throw Throwables.propagate(e);
    }
  }

  /**
   * For a query with no cached entry, builds its key and requires that no cached entry already
   * holds an equal key; a hit means an unequal query produced the same SQL, parameters and limit,
   * which would leave two cache entries for one key. A query that is already cached passes
   * unchecked.
   */
  private static boolean queryKeysNotDuplicated(final SelectQuery query)
  {
    if (null == QUERY_KEY_CACHE.getIfPresent(query))
    {
      QueryKey queryKey = loadUnchecked(query);

      // Copying the values into a HashSet makes contains use QueryKey's equals and hashCode; the
      // cost grows with the size of the cache.
      final HashSet<QueryKey> queryKeys = Sets.newHashSet(QUERY_KEY_CACHE.asMap().values());
      return !queryKeys.contains(queryKey);
    }
    // don't check anything - the query already has a cached key
    return true;
  }

  /**
   * When an equal query is already cached, regenerates the key and compares; a mismatch means
   * equal queries yielded different SQL, parameters or row limits. An absent entry passes.
   */
  private static boolean cachedKeyMatches(final SelectQuery query)
  {
    QueryKey queryKey = QUERY_KEY_CACHE.getIfPresent(query);
    return null == queryKey || queryKey.equals(loadUnchecked(query));
  }

  /**
   * Empties the shared cache, so every later call rebuilds its keys.
   */
  static void clearCache()
  {
    QUERY_KEY_CACHE.invalidateAll();
  }

  /**
   * Runs the query's own statement-building code with this object as the connection. The query is
   * expected to call a prepareStatement overload, which records the SQL, and then to bind its
   * values into the returned capturing statement.
   */
  private QueryKey generateKey(final Query query)
  {
    try
    {
      query.prepareStatement(this);
    }
    catch (SQLException | PersistenceException e)
    {
      // Both checked failures surface to the caller as RuntimeException.
      throw Throwables.propagate(e);
    }

    // Stays null when the query never called prepareStatement on this connection, in which case
    // this throws a NullPointerException.
    Preconditions.checkNotNull(_stmt, "The statement was not set");

    // Parameters and max rows are read after the query has bound them; for example, a SQL Server
    // PagedUnmarshallSelectQuery on page 2 with size 25 binds its where values and then maxRow
    // 2*25 = 50 and minRow (2-1)*25+1 = 26, so the captured values end with 50 and 26.
    return new QueryKey(_sql, _stmt.getParameters(), _stmt.getMaxRowsUnchecked());
  }

  @Override
  public PreparedStatement prepareStatement(final String sql)
      throws SQLException
  {
    // A null SQL string throws here, and each call replaces the previously captured statement.
    _sql = Preconditions.checkNotNull(sql, "The SQL statement may not be null");
    _stmt = new OracleCompatibleCapturingStatement();
    return _stmt;
  }

  /**
   * The extra arguments in every overload are ignored, so queries that differ only in result set
   * type, concurrency, holdability or generated-key options get equal keys.
   */
  @Override
  public PreparedStatement prepareStatement(final String sql,
                                            final int resultSetType,
                                            final int resultSetConcurrency)
      throws SQLException
  {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(final String sql,
                                            final int resultSetType,
                                            final int resultSetConcurrency,
                                            final int resultSetHoldability)
      throws SQLException
  {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(final String sql,
                                            final int autoGeneratedKeys)
      throws SQLException
  {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(final String sql,
                                            final int[] columnIndexes)
      throws SQLException
  {
    return prepareStatement(sql);
  }

  @Override
  public PreparedStatement prepareStatement(final String sql,
                                            final String[] columnNames)
      throws SQLException
  {
    return prepareStatement(sql);
  }

  /**
   * Plain and callable statements and nativeSQL throw the exception built by
   * unsupportedPrepareWithSqlOnly, so only queries that prepare their SQL through prepareStatement
   * can be keyed.
   */
  @Override
  public Statement createStatement()
      throws SQLException
  {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public Statement createStatement(final int resultSetType,
                                   final int resultSetConcurrency)
      throws SQLException
  {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public Statement createStatement(final int resultSetType,
                                   final int resultSetConcurrency,
                                   final int resultSetHoldability)
      throws SQLException
  {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public CallableStatement prepareCall(final String sql)
      throws SQLException
  {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public CallableStatement prepareCall(final String sql,
                                       final int resultSetType,
                                       final int resultSetConcurrency)
      throws SQLException
  {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public CallableStatement prepareCall(final String sql,
                                       final int resultSetType,
                                       final int resultSetConcurrency,
                                       final int resultSetHoldability)
      throws SQLException
  {
    throw unsupportedPrepareWithSqlOnly();
  }

  @Override
  public String nativeSQL(final String sql)
      throws SQLException
  {
    throw unsupportedPrepareWithSqlOnly();
  }

  /**
   * Transaction, metadata, client info and lifecycle methods all throw the exception built by
   * unsupportedOperation, because the generator only captures the statement.
   */
  @Override
  public void setAutoCommit(final boolean autoCommit)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean getAutoCommit()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void commit()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void rollback()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * A query whose prepare path closes its connection fails at this point.
   */
  @Override
  public void close()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * Since isClosed throws, this object cannot be passed to Query.executeQuery, which calls
   * isClosed on any non-null connection; generateKey calls prepareStatement directly instead.
   */
  @Override
  public boolean isClosed()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public DatabaseMetaData getMetaData()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setReadOnly(final boolean readOnly)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean isReadOnly()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setCatalog(final String catalog)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public String getCatalog()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setTransactionIsolation(final int level)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getTransactionIsolation()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public SQLWarning getWarnings()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void clearWarnings()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public Map<String, Class<?>> getTypeMap()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setTypeMap(final Map<String, Class<?>> map)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setHoldability(final int holdability)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getHoldability()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public Savepoint setSavepoint()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public Savepoint setSavepoint(final String name)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void rollback(final Savepoint savepoint)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void releaseSavepoint(final Savepoint savepoint)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public Clob createClob()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public Blob createBlob()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public NClob createNClob()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public SQLXML createSQLXML()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean isValid(final int timeout)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setClientInfo(final String name, final String value)
      throws SQLClientInfoException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setClientInfo(final Properties properties)
      throws SQLClientInfoException
  {
    throw unsupportedOperation();
  }

  @Override
  public String getClientInfo(final String name)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public Properties getClientInfo()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public Array createArrayOf(final String typeName, final Object[] elements)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public Struct createStruct(final String typeName, final Object[] attributes)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setSchema(final String schema)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public String getSchema()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void abort(final Executor executor)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public void setNetworkTimeout(final Executor executor, final int milliseconds)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public int getNetworkTimeout()
      throws SQLException
  {
    throw unsupportedOperation();
  }

  /**
   * unwrap and isWrapperFor also throw, so no underlying driver connection can be reached through
   * this object.
   */
  @Override
  public <T> T unwrap(final Class<T> iface)
      throws SQLException
  {
    throw unsupportedOperation();
  }

  @Override
  public boolean isWrapperFor(final Class<?> iface)
      throws SQLException
  {
    throw unsupportedOperation();
  }
}
