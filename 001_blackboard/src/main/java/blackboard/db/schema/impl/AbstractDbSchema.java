package blackboard.db.schema.impl;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.DbTypeFunctions;
import blackboard.db.logging.DbSchemaLogger;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.AbstractTableObjectDefinition;
import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.CheckValueConstraint.AcceptedValue;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.DbSchemaUpdaterFactory;
import blackboard.db.schema.ForeignKeyColumnReference;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.ForeignKeyConstraint.OnDelete;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.SequenceDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.UniqueConstraint;
import blackboard.platform.BbServiceManager;
import blackboard.platform.context.ContextManager;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;
import blackboard.platform.log.LogService.Verbosity;
import blackboard.platform.log.LogServiceFactory;
import blackboard.util.BbSystemWrapper;
import blackboard.util.FileUtil;
import blackboard.util.StringUtil;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;
import javax.sql.DataSource;

/**
 * Base class for the implementations for {@link DbSchema}.
 *
 */
public abstract class AbstractDbSchema implements DbSchema
{
  ///////////////////////////////// CONSTANTS //////////////////////////////////

  private static final String SCHEMA_LOG = "schema";
  private static final String DATABASE_ADMIN = "_admin";
  private static final String DATABASE_INSTANCE = "";
  private static final String DATABASE_STATS = "_stats";

  protected static final String DATA_TABLESPACE_SUFFIX = "_data";
  protected static final String INDX_TABLESPACE_SUFFIX = "_indx";

  //////////////////////////////// VARIABLES ///////////////////////////////////

  /**
   * Flag used to determine if caching is used reducing round trips to the
   * database
   */
  private boolean _cacheEnabled;

  /**
   * Cache of table definitions by name (key is the table name, lower case)
   */
  private final Map<String, TableDefinition> _tableDefsByName = Maps.newHashMap();

  /**
   * Cache of column definitions by table name (key is the table name, lower
   * case, value is the list of the columns for the table)
   */
  private final ListMultimap<String, ColumnDefinition> _columnsByTable = ArrayListMultimap.create();

  /**
   * Cache of constraint defenitions by table name (key is the table name, lower
   * case, value is the list of the constraints for the table)
   */
  private final ListMultimap<String, Constraint> _constraintsByTable = ArrayListMultimap.create();

  /**
   * Cache of index definitions by table name (key is the table name, lower
   * case, value is the list of the indicies for the table)
   */
  private final ListMultimap<String, IndexDefinition> _indexesByTable = ArrayListMultimap.create();

  /**
   * Cache of sequence cache sizes, by sequence name (key is the sequence name,
   * value is the cache size if any). This cache is effectively a global cache
   * within the database.
   */
  private Map<String, Optional<String>> _sequenceCacheSizes;

  /**
   * Names of the triggers installed in the database that simulate ON DELETE
   * SET NULL behaviour.
   */
  private Set<String> _setNullTriggers;

  private final DbType _dbType;
  private final DataSource _dataSource;
  private final String _dbName;

  private final Optional<String> _dbPassword;
  private final String _dbKey;
  private final String _dbIdentifier;

  private final Log _log;

  private Connection _connection;

  private ConnectionManager _connectionManager;

  //////////////////////////// PUBLIC METHODS //////////////////////////////////

  public AbstractDbSchema(DbType dbType, DbConnectionSettings connectionSettings, String dbName, String dbUserName,
      String dbPassword, String dbKey, String dbIdentifier)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    _dbType = checkNotNull(dbType);
    _dataSource = createDataSource(getJdbcUrl(connectionSettings), dbUserName, dbPassword);
    _dbName = checkNotNull(dbName);

    _dbPassword = Optional.fromNullable(dbPassword);
    _dbKey = checkNotNull(dbKey);
    _dbIdentifier = checkNotNull(dbIdentifier);

    LogService logService = LogServiceFactory.getInstance();
    Log log = logService.getConfiguredLog(SCHEMA_LOG);
    // If the "schema" log is not configured, the schema falls back to the log service itself.
    _log = (log == null) ? logService : log;
  }

  /**
   * The constructor version allows for an external DataSource instance to be
   * provided to the schema implementation.
   */
  public AbstractDbSchema(DbType dbType, DataSource dataSource, String dbName, String dbKey, String dbIdentifier)
  {
    _dbType = checkNotNull(dbType);
    _dataSource = checkNotNull(dataSource);
    _dbName = checkNotNull(dbName);

    _dbPassword = Optional.absent();
    _dbKey = checkNotNull(dbKey);
    _dbIdentifier = checkNotNull(dbIdentifier);

    LogService logService = LogServiceFactory.getInstance();
    Log log = logService.getConfiguredLog(SCHEMA_LOG);
    _log = (log == null) ? logService : log;
  }

  /**
   * Creates a basic data source for use by schema implementation. Properties
   * can be added to the properties instance by the extending classes by
   * overriding the factory method getDataSourceProperties.
   */
  private DataSource createDataSource(String url, String username, String password)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    Properties props = new Properties();
    props.setProperty("user", username);
    props.setProperty("password", password);

    // Subclass properties are added after user and password, so they can override them.
    props.putAll(getDataSourceProperties(url, username, password));
    return new DirectDataSource(_dbType.getProperties().getDriverClassName(), url, props);
  }

  /**
   * Returns the JDBC URL format used to connect to the specific database type.
   */
  private String getJdbcUrl(DbConnectionSettings connectionSettings)
  {
    return _dbType.getProperties().getJdbcUrl(connectionSettings);
  }

  /**
   * Factory method allows inheriting classes to customise properties include in
   * properties sets for the DataSource
   */
  protected abstract Properties getDataSourceProperties(String url, String username, String password);

  @Override
  public final DbType getDbType()
  {
    return _dbType;
  }

  @Override
  public final String getIdentifier()
  {
    return _dbIdentifier;
  }

  protected final String getDbKey()
  {
    return _dbKey;
  }

  @Override
  public String getSchemaPassword()
  {
    // This is only available through the constructor that takes connection settings, since the
    // DataSource constructor records no password.
    Preconditions.checkState(_dbPassword.isPresent(),
        "The wrong constructor was used to initialise the schema, the password is not available");
    return _dbPassword.get();
  }

  protected final Log getLog()
  {
    return _log;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.db.DbSchema#setCacheEnabled(boolean)
   */
  @Override
  public void setCacheEnabled(boolean cacheEnabled)
  {
    _cacheEnabled = cacheEnabled;

    // Turning the cache off empties all table caches and forces the sequence map to reload, but
    // the set of trigger names is left untouched.
    if (!_cacheEnabled) {
      _tableDefsByName.clear();
      _columnsByTable.clear();
      _constraintsByTable.clear();
      _indexesByTable.clear();
      _sequenceCacheSizes = null;
    }
  }

  @Override
  public boolean isCacheEnabled()
  {
    return _cacheEnabled;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.db.DbSchema#getSchemaName()
   */
  @Override
  public final String getSchemaName()
  {
    return _dbName;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.db.DbSchema#getStatsSchemaName()
   */
  @Override
  public final String getStatsSchemaName()
  {
    return AbstractDbSchema.getStatsNameForInstance(getSchemaName());
  }

  /**
   * Utility method to determine the stats schema based on the given instance.
   */
  public static final String getStatsNameForInstance(String instance)
  {
    return getDbNameForInstance(instance, DATABASE_STATS);
  }

  private static String getDbNameForInstance(String instance, String suffix)
  {
    // The suffix is added only once. For example, "bb" becomes "bb_stats", while "bb_stats" stays
    // as it is.
    return instance.endsWith(suffix) ? instance : instance.concat(suffix);
  }

  /**
   * Utilty method to determine the admin instance name based on the given
   * identifier.
   */
  public static final String getAdminInstanceName(String identifier)
  {
    return getDatabaseNameInternal(identifier, DATABASE_ADMIN, "bbadmin");
  }

  /**
   * Utilty method to determine the default instance name based on the given
   * identifier.
   */
  public static final String getDefaultInstanceName(String identifier)
  {
    return getDatabaseNameInternal(identifier, DATABASE_INSTANCE, "bb_bb60");
  }

  public static final String getDatabaseStatsName(String identifier)
  {
    return getDatabaseNameInternal(identifier, DATABASE_STATS, "bb_bb60_stats");
  }

  private static final String getDatabaseNameInternal(String identifier, String suffix, String fallback)
  {
    // A blank identifier, or the unsubstituted placeholder token, falls back to the fixed default
    // name.
    if (StringUtil.isEmpty(identifier) || identifier.equals("@bbconfig.database.identifier@")) {
      return fallback;
    } else {
      return identifier.concat(suffix);
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.db.DbSchema#requiresI18NConversion()
   */
  @Override
  public final boolean requiresI18NConversion()
  {
    return false;
  }

  @Override
  public final void createIndex(IndexDefinition desiredIndexDef)
      throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("CREATE ");
    if (desiredIndexDef.isUnique()) {
      sql.append("UNIQUE ");
    }
    sql.append("INDEX ");
    sql.append(desiredIndexDef.getIndexName());
    sql.append(" ON ");
    sql.append(desiredIndexDef.getTableName());

    sql.append(getIndexedColumnSQL(desiredIndexDef));
    executeSQL(sql.toString());
  }

  /**
   * Vendor-specific SQL for the indexed columns part of the CREATE INDEX
   * statement.
   */
  protected abstract String getIndexedColumnSQL(IndexDefinition idxDef);

  @Override
  public final void createTable(TableDefinition desiredTableDef)
      throws SQLException
  {

    StringBuilder sql = new StringBuilder();
    sql.append("CREATE TABLE ");
    sql.append(desiredTableDef.getTableName());
    List<ColumnDefinition> desiredColumns = desiredTableDef.getColumnDefinitions();
    List<String> desiredColumnsSQL = Lists.newArrayList();
    for (ColumnDefinition colDef : desiredColumns) {
      // Columns that are not available for this database type are left out of the CREATE TABLE
      // statement.
      if (!colDef.isAvailable(_dbType)) {
        continue;
      }

      // Need to add the column definition and check constraint in same statement
      StringBuilder columnSql = new StringBuilder(getColumnDefinitionSQL(colDef));
      columnSql.append(getCheckValueConstraintDefinitionSQL(colDef.getCheckValueConstraint()));
      desiredColumnsSQL.add(columnSql.toString());
      // Sequences are created only for identity columns that have a sequence, on databases without
      // auto-increment keys. This happens before the table is created.
      if (colDef.isIdentity() && !_dbType.getProperties().usesAutoIncrementPrimaryKeys()
          && (colDef.getSequence() != null)) {
        createSequence(colDef.getSequence());
      }
    }

    sql.append(" ( ");
    sql.append(Joiner.on(", ").join(desiredColumnsSQL));
    sql.append(" )");

    executeSQL(sql.toString());
  }

  @Override
  public final void addColumn(ColumnDefinition desiredColumn)
      throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("ALTER TABLE ");
    sql.append(desiredColumn.getTableName());
    sql.append(" ADD ");
    sql.append(getColumnDefinitionSQL(desiredColumn));
    executeSQL(sql.toString());
  }

  protected final String getColumnDefinitionSQL(ColumnDefinition colDef)
  {
    StringBuilder sql = new StringBuilder();

    String dataType = colDef.getDataType();
    sql.append(colDef.getColumnName());
    sql.append(" ");

    sql.append(getImplDataType(dataType));
    // IDENTITY is emitted only on databases that use auto-increment keys, and sequence-backed
    // identity columns get no extra clause.
    if (colDef.isIdentity() && getDbType().getProperties().usesAutoIncrementPrimaryKeys()) {

      sql.append(" IDENTITY");
    }

    String defValue = colDef.getDefaultValue();

    Optional<String> rowVersionDefault = getRowVersionDefaultValue();
    // A rowversion column with no explicit default takes the vendor default when one exists.
    if ("rowversion".equalsIgnoreCase(dataType) && rowVersionDefault.isPresent() && defValue == null) {
      defValue = rowVersionDefault.get();
    }
    if (defValue != null) {
      defValue = getImplDefaultValue(defValue);
      sql.append(String.format(" DEFAULT %s", defValue));
    }

    String nullStatement = (colDef.isNullable()) ? " NULL" : " NOT NULL";

    sql.append(nullStatement);
    return sql.toString();
  }

  protected abstract Optional<String> getRowVersionDefaultValue();

  @Override
  public final String getImplDefaultValue(@Nullable String genericDefaultValue)
  {
    // The generic default "NOW" maps to the vendor's current-time function, and any other value
    // passes through unchanged.
    return "NOW".equalsIgnoreCase(genericDefaultValue) ? getDbType().getFunctions().now() : genericDefaultValue;
  }

  @Override
  public final void dropColumn(ColumnDefinition column) throws SQLException
  {
    executeSQL(getDropColumnSQL(column));
  }

  protected String getDropColumnSQL(ColumnDefinition column)
  {
    return String.format("ALTER TABLE %s DROP COLUMN %s", column.getTableName(), column.getColumnName());
  }

  /**
   * Runs the job scripts of each schema directory: every file of its "jobs.&lt;db type&gt;"
   * directory, in name order, as one statement.
   */
  @Override
  public void createJobs(List<File> schemaDirs)
      throws SQLException
  {
    checkNotNull(schemaDirs);
    for (File schemaDir : schemaDirs) {
      File[] files = new File(schemaDir, "jobs" + DbSchemaUpdaterFactory.getFileSuffix(_dbType)).listFiles();
      if (files == null) {
        continue;
      }
      Arrays.sort(files);
      for (File file : files) {
        try {
          executeSQL(FileUtil.readStringFromFile(file));
        } catch (IOException e) {
          throw new SQLException("Unable to read job script " + file, e);
        }
      }
    }
  }

  /**
   * @return true if the desired default differs from the current one; the current value wrapped
   *         in single quotes counts as the same.
   */
  protected final boolean isDefaultValueChanged(ColumnDefinition desiredColumn, ColumnDefinition currentColumn)
  {
    String current = currentColumn.getDefaultValue();
    String desired = desiredColumn.getDefaultValue();
    if (current == null || desired == null) {
      return current != desired;
    }
    return !current.equals(desired) && !String.format("'%s'", current).equals(desired);
  }

  private String getCheckValueConstraintDefinitionSQL(CheckValueConstraint cvConst)
  {
    StringBuilder sql = new StringBuilder();

    if (null != cvConst) {
      if (!cvConst.isNameGenerated()) {
        sql.append(" CONSTRAINT ");
        sql.append(cvConst.getConstraintName());
      }

      List<String> acceptedValues = Lists.newArrayList();
      for (AcceptedValue value : cvConst.getAcceptedValues()) {
        // Accepted values are wrapped in single quotes without escaping, so a value containing a
        // quote produces broken SQL.
        acceptedValues.add(String.format("'%s'", value.getValue()));
      }

      String reference = cvConst.getColumnReference().getName();
      String values = Joiner.on(",").join(acceptedValues);
      sql.append(String.format(" CHECK ( %s IN (%s) )", reference, values));
    }

    return sql.toString();
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * blackboard.db.DbSchema#createSequences(java.util.List,
   * blackboard.db.logging.DbSchemaLogger)
   */
  @Override
  public final void createSequences(List<SequenceDefinition> sequenceDefinitions, DbSchemaLogger logger)
      throws SQLException
  {
    checkNotNull(sequenceDefinitions);
    checkNotNull(logger);

    // Only create sequences when auto increment IDs are not allowed
    if (!_dbType.getProperties().usesAutoIncrementPrimaryKeys()) {
      for (SequenceDefinition def : sequenceDefinitions) {
        createSequence(def);
      }
    }
  }

  private void createSequence(SequenceDefinition sequence)
      throws SQLException
  {
    // Creation is skipped when a sequence of that name already exists, so repeated calls do no
    // harm.
    if (!entityExists(sequence.getSequenceName(), EntityType.Sequence)) {
      StringBuilder sql = new StringBuilder();
      sql.append("CREATE SEQUENCE ");
      sql.append(sequence.getSequenceName());

      if (null != sequence.getSequenceCache()) {
        sql.append(" CACHE ");
        sql.append(sequence.getSequenceCache());
      }

      _log.logDebug("creating sequence " + sequence.getSequenceName());
      executeSQL(sql.toString());
    } else {
      _log.logDebug("skipping existing sequence " + sequence.getSequenceName());
    }
  }

  @Override
  public final void alterSequenceDefinition(SequenceDefinition sequence)
      throws SQLException
  {
    checkNotNull(sequence);

    // Sequence cache has changed
    Optional<String> desiredSize = Optional.fromNullable(sequence.getSequenceCache());
    // The sequence map is loaded here when it has not been filled yet, and an unknown sequence
    // name is treated as having no cache size.
    if (null == _sequenceCacheSizes) {
      _sequenceCacheSizes = getSequenceCacheSizes();
    }
    Optional<String> currentSize = _sequenceCacheSizes.get(sequence.getSequenceName());
    if (null == currentSize) {
      currentSize = Optional.absent();
    }

    boolean cacheSizeChanged = false;
    // A change counts when both sizes are present and differ, or when exactly one of them is
    // present. Both absent means no change.
    if (currentSize.isPresent() && desiredSize.isPresent()) {
      cacheSizeChanged = !currentSize.get().equals(desiredSize.get());
    } else {
      cacheSizeChanged = currentSize.isPresent() || desiredSize.isPresent();
    }

    // The sequence is altered only if the cache size changed and the sequence exists, so a missing
    // sequence is silently left alone.
    if (cacheSizeChanged && entityExists(sequence.getSequenceName(), EntityType.Sequence)) {
      StringBuilder sql = new StringBuilder();
      sql.append("ALTER SEQUENCE ");
      sql.append(sequence.getSequenceName());
      sql.append(getSequenceCacheStatement(desiredSize));
      executeSQL(sql.toString());
    }
  }

  protected abstract String getSequenceCacheStatement(Optional<String> sequenceCacheSize);

  @Override
  public final Connection getConnection()
      throws SQLException
  {

    // This stores whatever getConnection(false) returned, so later calls reuse the same connection
    // until close() clears it.
    _connection = getConnection(false);
    return _connection;
  }

  @Override
  public final Connection getConnection(boolean forceNew)
      throws SQLException
  {

    // If not forcing new connection, return current if exists
    if (!forceNew && (null != _connection)) {
      return _connection;
    }

    try {
      // Get a connection from the connection manager when appropriate
      if (!(this instanceof PostgreSQLSchema) && BbServiceManager.isServiceInitialized(ContextManager.class.getName())) {

        // When connection manager is not yet assigned
        if (null == _connectionManager) {

          // Ensure database is available
          BbDatabase db = BbDatabase.getInstance(_dbKey);
          if (null != db) {

            // obtain database's connection manager
            _connectionManager = db.getConnectionManager();
          }
        }

        // When connection manager is available, use it
        if (null != _connectionManager) {

          // This connection is not stored in _connection. With forceNew set to false, a caller may
          // therefore get a fresh pooled connection on each call.
          return _connectionManager.getConnection();
        }
      }
    } catch (ConnectionNotAvailableException e) {
      // Do not handle and leave for default implementation
    }

    // If connection pool is not available, use basic connection with autocommit
    Connection con = _dataSource.getConnection();
    // Direct connections run in autocommit, so each DDL statement takes effect on its own.
    con.setAutoCommit(true);
    return con;
  }

  @Override
  public final void closeConnection(Connection con)
  {

    if (null == con) {
      return;
    }

    // Prefer to use connection manager
    if (null != _connectionManager) {

      _connectionManager.releaseConnection(con);
    } else {
      // If there is no connection manager, then we
      // are using a connection from the data source
      // so we can and must close the connection when done
      try {
        con.close();
      } catch (SQLException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.db.DbSchema#close()
   */
  @Override
  public final void close()
      throws SQLException
  {
    try {
      // The field is cleared in finally, so a failed close still makes the next getConnection
      // obtain a new connection.
      closeConnection(_connection);
    } finally {
      _connection = null;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.db.DbSchema#executeSQL(java.lang.String)
   */
  @Override
  public final boolean executeSQL(String sql)
      throws SQLException
  {
    return executeSQL(sql, false);
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.db.DbSchema#executeSQL(java.lang.String, boolean)
   */
  @Override
  public final boolean executeSQL(String sql, boolean noLog)
      throws SQLException
  {
    checkNotNull(sql);

    if (!noLog) {
      logSql(sql);
    }

    try
    {
      boolean hasRows;
      try (Statement stmt = getConnection().createStatement();) {
        // Escape processing is off, so JDBC escape syntax in the SQL is passed through to the
        // database unchanged.
        stmt.setEscapeProcessing(false);
        ResultSet rst = null;
        if (stmt.execute(sql)) {
          rst = stmt.getResultSet();
        }
        // This returns true only when the statement produced a result set with at least one row.
        // Update counts always give false.
        hasRows = null != rst && rst.next();
      }
      return hasRows;
    } catch (SQLException e) {
      _log.logError(sql, e);

      // Include more context in the thrown exception by wrapping the given one
      SQLException sqle = new SQLException(_dbName + "(" + _dbIdentifier + "): Failed while executing: " + sql, e);
      sqle.setNextException(e);
      throw sqle;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * blackboard.db.DbSchema#getTableDefinitionByName(java.lang.String)
   */
  @Override
  public final TableDefinition getTableDefinitionByName(String tableName)
      throws SQLException
  {
    checkNotNull(tableName);

    String lowerTableName = tableName.toLowerCase();
    TableDefinition td = _tableDefsByName.get(lowerTableName);
    // When the cache is disabled, the definition is always rebuilt from the database. A table with
    // no columns, for example one that does not exist, is never cached, so it is looked up again
    // next time.
    if (!_cacheEnabled || td == null) {
      td = new TableDefinition(lowerTableName);
      fillInColumns(td);
      if (!td.getColumnDefinitions().isEmpty()) {
        _tableDefsByName.put(lowerTableName, td);
      }
    }

    return td;
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * blackboard.db.DbSchema#clearTableDefinitionByName(java.lang.String)
   */
  @Override
  public final void clearTableDefinitionByName(String tableName)
  {
    checkNotNull(tableName);

    // Cache keys are lower-cased table names
    String lowerTableName = tableName.toLowerCase();
    _tableDefsByName.remove(lowerTableName);
    _columnsByTable.removeAll(lowerTableName);
    _indexesByTable.removeAll(lowerTableName);
    _constraintsByTable.removeAll(lowerTableName);
  }

  private void fillInColumns(TableDefinition tableDef)
      throws SQLException
  {
    List<ColumnDefinition> columns = getDefinitions(tableDef, _columnsByTable, COLUMN_LOADER);
    // Constraints, indexes and sequences are loaded only for tables that have columns.
    if (!columns.isEmpty()) {
      tableDef.setColumnDefinitions(columns);
      fillInConstraints(tableDef);
      fillInIndexes(tableDef);
      fillInSequences(tableDef);
    }
  }

  /**
   * Base class for loading definitions, optionally limited to a single table
   *
   */
  private static abstract class DefinitionLoader<T extends AbstractTableObjectDefinition>
  {
    public abstract List<T> load(Optional<String> byTableName)
        throws SQLException;
  }

  /**
   * Loads column definitions from the database
   */
  private DefinitionLoader<ColumnDefinition> COLUMN_LOADER = new DefinitionLoader<ColumnDefinition>()
      {
        @Override
        public List<ColumnDefinition> load(Optional<String> byTableName)
            throws SQLException
        {
          return getColumnDefinitions(byTableName);
        }
      };

  /**
   * Loads index definitions from the database
   */
  private DefinitionLoader<IndexDefinition> INDEX_LOADER = new DefinitionLoader<IndexDefinition>()
      {
        @Override
        public List<IndexDefinition> load(Optional<String> byTableName)
            throws SQLException
        {
          return getIndexDefinitions(byTableName);
        }
      };

  /**
   * Loads constraint definitions from the database
   */
  private DefinitionLoader<Constraint> CONSTRAINT_LOADER = new DefinitionLoader<Constraint>()
      {
        @Override
        public List<Constraint> load(Optional<String> byTableName)
            throws SQLException
        {
          return getConstraints(byTableName);
        }
      };

  /**
   * Gets definitions for the given table (key by lower-cased table name)
   */
  private <T extends AbstractTableObjectDefinition> List<T> getDefinitions(TableDefinition tableDef,
      ListMultimap<String, T> cache, DefinitionLoader<T> loader)
      throws SQLException
  {
    String tableName = tableDef.getTableName();
    if (_cacheEnabled) {

      // Initialize the local cache of definitions if it is empty
      // This is used to avoid the need for many round-trips to the DB,
      // especially if this method is called for many tables
      if (cache.isEmpty()) {
        addDefinitionsToCache(loader.load(Optional.<String> absent()), cache);
      }

      // If cache doesn't already contain a definition of the requested
      // table, load its definition.
      else if (!cache.containsKey(tableName)) {
        addDefinitionsToCache(loader.load(Optional.of(tableName)), cache);
      }

      // The table definitions should now be cached
      return cache.get(tableName);
    } else {
      // Cache is not enabled so fetch directly
      return loader.load(Optional.of(tableName));
    }
  }

  private <T extends AbstractTableObjectDefinition> void addDefinitionsToCache(
      List<T> definitions, ListMultimap<String, T> cache)
  {
    // Insert the definitions into the cache by table
    for (T definition : definitions) {
      cache.put(definition.getTableName().toLowerCase(), definition);
    }
  }

  /**
   * Retrieves the column definitions for all tables in the database
   *
   * @param tableName Optional table to limit results to
   * @return List of the columns
   * @throws SQLException
   */
  protected abstract List<ColumnDefinition> getColumnDefinitions(Optional<String> tableName)
      throws SQLException;

  private void fillInIndexes(TableDefinition tableDef)
      throws SQLException
  {
    tableDef.setIndexDefinitions(getDefinitions(tableDef, _indexesByTable, INDEX_LOADER));
  }

  protected abstract List<IndexDefinition> getIndexDefinitions(Optional<String> tableName)
      throws SQLException;

  private void fillInSequences(TableDefinition tableDef)
      throws SQLException
  {
    if (!_dbType.getProperties().usesAutoIncrementPrimaryKeys()) {

      // Ensure sequence cache is initialized (if cache is not enabled, we
      // will always refresh)
      if (null == _sequenceCacheSizes || !_cacheEnabled) {
        _sequenceCacheSizes = getSequenceCacheSizes();
      }

      // Fill in all the sequence names based on the sequence cache
      String tableName = tableDef.getTableName();
      for (ColumnDefinition columnDef : tableDef.getColumnDefinitions()) {
        // Only columns whose sequence name is known to the database get a SequenceDefinition. A
        // null name or an unknown sequence is skipped.
        String sequenceName = SequenceDefinition.getSequenceNameFor(null, tableName, columnDef.isIdentity());
        if (null == sequenceName || !_sequenceCacheSizes.containsKey(sequenceName)) {
          continue;
        }

        SequenceDefinition sequence = new SequenceDefinition(sequenceName, _sequenceCacheSizes.get(
            sequenceName).orNull());
        columnDef.setSequence(sequence);
      }
    }
  }

  protected Map<String, Optional<String>> getSequenceCacheSizes()
      throws SQLException
  {
    Map<String, Optional<String>> sequenceCacheSizes = Maps.newHashMap();
    ResultSet rst;
    try (Statement stmt = getConnection().createStatement();) {
      rst = stmt.executeQuery("SELECT sequence_name, increment FROM information_schema.sequences");
      while (rst.next()) {
        String increment = rst.getString("increment");
        String sequenceName = rst.getString("sequence_name");
        // An increment of "1" is stored as absent. Any other value is kept as the cache size
        // string.
        sequenceCacheSizes.put(sequenceName, ("1".equals(increment)) ? Optional.<String> absent() : Optional.of(
            increment));
      }
    }
    return ImmutableMap.copyOf(sequenceCacheSizes);
  }

  private void fillInConstraints(TableDefinition tableDef)
      throws SQLException
  {
    tableDef.setPrimaryKeyConstraint(null);
    tableDef.setForeignKeyConstraints(new ArrayList<ForeignKeyConstraint>());
    tableDef.setUniqueConstraints(new ArrayList<UniqueConstraint>());

    List<Constraint> constraints = getDefinitions(tableDef, _constraintsByTable, CONSTRAINT_LOADER);
    for (Constraint constraint : constraints) {
      constraint.attachToTableDefinition(tableDef);
    }
  }

  protected List<Constraint> getConstraints(Optional<String> tableName)
      throws SQLException
  {
    return Lists.newArrayList(Iterables.concat(getCheckConstraints(tableName), getKeyConstraints(tableName)));
  }

  /**
   * Loads metadata information for check constraints
   *
   * @param tableName Optional table to limit constraints
   * @throws SQLException
   */
  private Collection<Constraint> getCheckConstraints(Optional<String> tableName)
      throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ccu.table_name, cc.constraint_name, ccu.column_name, cc.check_clause ");
    sql.append("FROM information_schema.check_constraints cc ");
    sql.append("INNER JOIN ");
    sql.append(getCCUViewName());
    sql.append(" ccu ON cc.constraint_name = ccu.constraint_name");
    if (tableName.isPresent()) {
      sql.append(" WHERE lower(ccu.table_name) = ?");
    }

    Map<String, Constraint> constraintsByName = new HashMap<>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString());) {
      if (tableName.isPresent()) {
        stmt.setString(1, tableName.get());
      }
      ResultSet rst = stmt.executeQuery();
      while (rst.next()) {
        String table = rst.getString("table_name").toLowerCase();
        String cntName = rst.getString("constraint_name").toLowerCase();
        String column = rst.getString("column_name").toLowerCase();
        String checkClause = rst.getString("check_clause");

        // A multi-column check constraint comes back as one row per column. The accepted values
        // are parsed only on the first row, and later rows just add a column reference.
        Constraint constraint = constraintsByName.get(cntName);
        if (constraint == null) {
          CheckValueConstraint cvConstraint = new CheckValueConstraint(cntName, table, null, false);
          constraint = cvConstraint;

          // Now parse the check clause to establish the data values in the
          // definition
          List<AcceptedValue> acceptedValues = new ArrayList<>();
          // Take every second piece of the clause split on single quotes, which are the quoted
          // literals. For example "(col IN ('A','B'))" splits into ["(col IN (", "A", ",", "B",
          // "))"], and picking indexes 1 and 3 gives A and B. A literal that itself contains a
          // quote would be split wrongly.
          String[] values = checkClause.split("'");
          for (int i = 1; i < values.length; i += 2) {
            AcceptedValue acceptedValue = new AcceptedValue(values[i].trim());
            acceptedValues.add(acceptedValue);
          }
          cvConstraint.setAcceptedValues(acceptedValues);
          constraintsByName.put(constraint.getConstraintName(), constraint);
        }

        constraint.getColumnReferences().add(new ColumnReference(column));
      }
    }

    return constraintsByName.values();
  }

  /**
   * Returns the name of the view that can be used when querying
   * constraint_column_usage
   */
  protected String getCCUViewName()
  {
    return "information_schema.constraint_column_usage";
  }

  /**
   * Loads metadata information for table keys (primary, unique and foreign)
   *
   * @param tableName Optional table to limit keys
   * @throws SQLException
   */
  private Collection<Constraint> getKeyConstraints(Optional<String> tableName)
      throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT cnst.table_name, cnst.constraint_type, cnst_col.constraint_name, cnst_col.column_name,");
    sql.append("  fk_cnst.table_name r_table_name, fk.delete_rule ");
    sql.append("FROM information_schema.key_column_usage cnst_col ");
    sql.append("INNER JOIN information_schema.table_constraints cnst ");
    sql.append("  ON cnst.constraint_name = cnst_col.constraint_name and cnst.table_name = cnst_col.table_name ");
    sql.append("LEFT OUTER JOIN information_schema.referential_constraints fk ");
    sql.append("  ON fk.constraint_name = cnst_col.constraint_name ");
    sql.append("LEFT OUTER JOIN information_schema.table_constraints fk_cnst ");
    sql.append("  ON fk.unique_constraint_name = fk_cnst.constraint_name ");
    if (tableName.isPresent()) {
      sql.append("WHERE lower(cnst.table_name) = ? ");
    }
    sql.append("ORDER BY cnst_col.table_name, cnst_col.constraint_name, cnst_col.ordinal_position ");

    Map<String, Constraint> constraintsByName = new HashMap<>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString());) {
      if (tableName.isPresent()) {
        stmt.setString(1, tableName.get());
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next()) {
        String table = rst.getString("table_name");
        String cntType = rst.getString("constraint_type");
        String cntName = rst.getString("constraint_name").toLowerCase();
        String column = rst.getString("column_name").toLowerCase();
        boolean isNameGenerated = false;

        // Rows arrive ordered by constraint name and ordinal position, so column references are
        // appended in key order. The first row for a name creates the constraint, and later rows
        // only add columns.
        Constraint constraint = constraintsByName.get(cntName);
        if (constraint == null) {
          if (cntType.equalsIgnoreCase("PRIMARY KEY")) {
            // Names the database made up itself are recognised by these prefix and suffix
            // patterns. Such constraints are flagged as generated so that DDL omits the CONSTRAINT
            // name clause.
            isNameGenerated = cntName.startsWith("pk__") || cntName.endsWith("_pkey");
            constraint = new PrimaryKeyConstraint(cntName, table, null, isNameGenerated);
          } else if (cntType.equalsIgnoreCase("FOREIGN KEY")) {

            // Need to also load delete rule information
            String deleteRule = rst.getString("delete_rule");
            OnDelete onDelete;
            if ("cascade".equalsIgnoreCase(deleteRule)) {
              onDelete = OnDelete.Cascade;
            } else if ("set null".equalsIgnoreCase(deleteRule)) {
              onDelete = OnDelete.SetNull;
            } else {

              // Check trigger simulates ON DELETE SET NULL
              boolean triggerExists = doesSetNullTriggerExist(cntName);
              onDelete = (triggerExists) ? OnDelete.SetNull : OnDelete.None;
            }

            isNameGenerated = cntName.startsWith("fk__") || cntName.endsWith("_fkey");

            ForeignKeyConstraint fkConstraint = new ForeignKeyConstraint(cntName, table, null, isNameGenerated,
                onDelete);

            String relationalTableName = rst.getString("r_table_name");
            if (relationalTableName != null)
              relationalTableName = relationalTableName.toLowerCase();
            fkConstraint.setReferencedTableName(relationalTableName);
            constraint = fkConstraint;
          } else if (cntType.equalsIgnoreCase("UNIQUE")) {
            isNameGenerated = cntName.startsWith("uq__") || cntName.endsWith("_key");
            constraint = new UniqueConstraint(cntName, table, null, isNameGenerated);
          } else {
            // Any other constraint type, such as CHECK, aborts loading for the whole table rather
            // than being skipped.
            throw new RuntimeException("Unrecognized constraint type: " + cntType);
          }
          constraintsByName.put(constraint.getConstraintName(), constraint);
        }
        constraint.getColumnReferences().add(new ColumnReference(column));
      }
    }

    return constraintsByName.values();
  }

  private boolean doesSetNullTriggerExist(String constraintName)
      throws SQLException
  {

    // The trigger names are loaded once per schema instance and never refreshed, and
    // setCacheEnabled(false) does not clear them either.
    if (null == _setNullTriggers) {

      // Load the triggers
      _setNullTriggers = Sets.newHashSet();
      _setNullTriggers.addAll(getEntityNamesByType(EntityType.Trigger));
    }

    String trgName = getTriggerName(constraintName);
    return _setNullTriggers.contains(trgName);
  }

  protected final String getTriggerName(ForeignKeyConstraint fkConst)
  {
    return getTriggerName(fkConst.getConstraintName());
  }

  private String getTriggerName(String constraintName)
  {
    // The trigger name is the constraint name plus "_trg". doesSetNullTriggerExist relies on this
    // same rule.
    return constraintName + "_" + "trg";
  }

  private boolean isLogged()
  {
    return _log.getVerbosityLevel().implies(Verbosity.INFORMATION);
  }

  private final void logSql(String sql)
  {
    if (isLogged()) {
      _log.logInfo(sql);
    }
  }

  private void addPrimaryKeyConstraint(PrimaryKeyConstraint pkConst)
      throws SQLException
  {
    // Primary keys that are not available for this database type are skipped without error.
    if (!pkConst.isAvailable(_dbType)) {
      // Constraint is not available or valid for the database type
      return;
    }

    StringBuilder sql = new StringBuilder();
    sql.append("alter table ");
    sql.append(pkConst.getTableName());
    sql.append(" add ");
    if (!pkConst.isNameGenerated()) {
      sql.append(" constraint ");
      sql.append(pkConst.getConstraintName());
    }
    sql.append(" primary key (");
    Iterator<ColumnReference> itr = pkConst.getColumnReferences().iterator();
    while (itr.hasNext()) {
      sql.append(itr.next().getName());
      if (itr.hasNext())
        sql.append(",");
    }
    sql.append(")");

    executeSQL(sql.toString());

    // A reverse index rebuild applies only to explicitly named primary keys, because the index is
    // looked up by the constraint name.
    if (!pkConst.isNameGenerated() && pkConst.getUseReverseIndex()) {
      rebuildIndex(pkConst.getConstraintName(), pkConst.getUseReverseIndex());
    }

  }

  private void prepareForeignKey(ForeignKeyConstraint fkConst)
      throws SQLException
  {
    Optional<PrimaryKeyConstraint> pkConst = getPrimaryKeyConstraint(fkConst.getReferencedTableName());
    if (!pkConst.isPresent())
      return;

    List<ColumnReference> colRefs = fkConst.getColumnReferences();
    // Only the first column of the foreign key and the first primary key column of the referenced
    // table are used. If the referenced table has no primary key, nothing is done.
    updateNullableForeignKeys(fkConst, colRefs.get(0), pkConst.get().getColumnReferences().get(0));
  }

  /**
   * Retrieves the primary key constraint for the given table
   *
   * @param tableName Table to search for primary key constraint
   * @throws SQLException
   */
  protected final Optional<PrimaryKeyConstraint> getPrimaryKeyConstraint(String tableName)
      throws SQLException
  {

    Collection<Constraint> constraints = getConstraints(Optional.of(tableName));
    // The primary key is read directly from the database every time, bypassing the constraint
    // cache.
    return FluentIterable.from(constraints).filter(PrimaryKeyConstraint.class).first();
  }

  private void updateNullableForeignKeys(ForeignKeyConstraint fkConst, ColumnReference colRef,
      ColumnReference fkColRef)
      throws SQLException
  {
    if (fkConst.isNoValidate()) {
      return;
    }

    StringBuilder sql = new StringBuilder();

    switch (fkConst.getOnDelete())
    {
      case Cascade:
        sql.append("DELETE FROM ");
        sql.append(fkConst.getTableName());
        sql.append(" WHERE ");
        sql.append(colRef.getName());
        sql.append(" IS NOT NULL AND NOT EXISTS ( SELECT 1 FROM ");
        sql.append(fkConst.getReferencedTableName());
        sql.append(" WHERE ");
        sql.append(fkConst.getReferencedTableName()).append(".").append(fkColRef.getName());
        sql.append(" = ");
        sql.append(fkConst.getTableName()).append(".").append(colRef.getName());
        sql.append(")");
        // For a cascading foreign key, orphaned rows are only logged here and not deleted. Adding
        // the constraint can therefore still fail on rows that violate it.
        getLog().logInfo("TODO: Execute this: " + sql.toString());
        break;
      case SetNull:
        sql.append("UPDATE ");
        sql.append(fkConst.getTableName());
        sql.append(" SET ");
        sql.append(colRef.getName());
        sql.append(" = NULL WHERE ");
        sql.append(colRef.getName());
        sql.append(" IS NOT NULL AND NOT EXISTS ( SELECT 1 FROM ");
        sql.append(fkConst.getReferencedTableName());
        sql.append(" WHERE ");
        sql.append(fkConst.getReferencedTableName()).append(".").append(fkColRef.getName());
        sql.append(" = ");
        sql.append(fkConst.getTableName()).append(".").append(colRef.getName());
        sql.append(")");
        // For SET NULL, orphaned references are nulled before the constraint is added, so adding
        // the constraint does not fail on existing rows.
        executeSQL(sql.toString());
        break;
      default:
        break;
    }
  }

  protected final void addForeignKeyConstraint(ForeignKeyConstraint fkConst)
      throws SQLException
  {
    // Existing rows are fixed up before the ALTER TABLE, because the constraint would be rejected
    // while orphans remain.
    prepareForeignKey(fkConst);

    StringBuilder sql = new StringBuilder();
    sql.append("alter table ");
    sql.append(fkConst.getTableName());
    sql.append(getPostAlterTableSQL(fkConst));
    sql.append(" add");
    if (!fkConst.isNameGenerated()) {
      sql.append(" constraint ");
      sql.append(fkConst.getConstraintName());
    }
    sql.append(" foreign key (");
    Iterator<ColumnReference> itr = fkConst.getColumnReferences().iterator();
    while (itr.hasNext()) {
      sql.append(itr.next().getName());
      if (itr.hasNext())
        sql.append(",");
    }
    sql.append(")");

    sql.append(" references ");
    sql.append(fkConst.getReferencedTableName());

    // Include explicit foreign key column references
    if (!fkConst.getFKColumnReferences().isEmpty()) {
      sql.append(" (");
      Iterator<ForeignKeyColumnReference> fkIter = fkConst.getFKColumnReferences().iterator();
      while (fkIter.hasNext()) {
        sql.append(fkIter.next().getName());
        if (fkIter.hasNext())
          sql.append(",");
      }
      sql.append(")");
    }

    switch (fkConst.getOnDelete())
    {
      case Cascade:
        sql.append(" on delete cascade");
        break;
      case SetNull:
        sql.append(getNullTriggerSql(fkConst));
        break;
      default:
        break;
    }

    sql.append(getPostOnDeleteSQL(fkConst));

    executeSQL(sql.toString());

    // The SET NULL trigger is created only after the constraint exists.
    if (fkConst.getOnDelete() == OnDelete.SetNull) {
      performCreateSetNullTriggerPostSQL(fkConst);
    }
  }

  /**
   * Extension method for the vendor-specific SQL which can be included after
   * the ON DELETE statement.
   */
  protected abstract String getPostOnDeleteSQL(ForeignKeyConstraint fkConstraint);

  /**
   * Extension method for the vendor-specific SQL which can be included after
   * the above ALTER TABLE statement.
   */
  protected abstract String getPostAlterTableSQL(ForeignKeyConstraint fkConstraint);

  protected final void addUniqueConstraint(UniqueConstraint uqConst)
      throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("alter table ");
    sql.append(uqConst.getTableName());
    sql.append(" add");
    if (!uqConst.isNameGenerated()) {
      sql.append(" constraint ");
      sql.append(uqConst.getConstraintName());
    }
    sql.append(" unique (");
    Iterator<ColumnReference> itr = uqConst.getColumnReferences().iterator();
    while (itr.hasNext()) {
      sql.append(itr.next().getName());
      if (itr.hasNext())
        sql.append(",");
    }
    sql.append(")");

    executeSQL(sql.toString());
  }

  /**
   * Executes an update statement against the schema's connection. Empty
   * parameter values are bound as NULL.
   *
   * <br><br>NOTE: Connection is not closed by this method.
   *
   * @param sql SQL statement to execute
   * @param params
   * @throws SQLException Thrown if the SQL statement fails for whatever reason
   */
  @Override
  public final void executeUpdate(String sql, List<String> params)
      throws SQLException
  {
    checkNotNull(sql);
    checkNotNull(params);

    try {

      try (PreparedStatement stmt = getConnection().prepareStatement(sql);) {
        for (int i = 1; i <= params.size(); i++) {
          String paramValue = params.get(i - 1);
          // An empty string is bound as a VARCHAR NULL, and a null element throws
          // NullPointerException here.
          if (paramValue.equals("")) {
            stmt.setNull(i, Types.VARCHAR);
          } else {
            stmt.setString(i, paramValue);
          }
        }

        stmt.executeUpdate();
      }
    } catch (SQLException e) {
      BbSystemWrapper.println(sql);
      throw e;
    }
  }

  /**
   * Executes a query against the schema's connection.
   *
   * <br><br>NOTE: Connection is not closed by this method.
   *
   * @param sql SQL statement to execute
   * @param params
   * @return First column of the first row, or null if there are no rows
   * @throws SQLException Thrown if the SQL statement fails for whatever reason
   */
  @Override
  public final String executeSingleValueQuery(String sql, List<String> params)
      throws SQLException
  {
    checkNotNull(sql);
    checkNotNull(params);

    List<String> values = executeSingleValuesQuery(sql, params);
    if (values.isEmpty()) {
      return null;
    }

    return values.get(0);
  }

  /**
   * Executes a query against the schema's connection.
   *
   * <br><br>NOTE: Connection is not closed by this method.
   *
   * @param sql SQL statement to execute
   * @param params
   * @return First column of every row
   * @throws SQLException Thrown if the SQL statement fails for whatever reason
   */
  @Override
  public final List<String> executeSingleValuesQuery(String sql, List<String> params)
      throws SQLException
  {
    checkNotNull(sql);
    checkNotNull(params);

    List<String> result = new ArrayList<String>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql);) {
      for (int i = 1; i <= params.size(); i++) {
        String paramValue = params.get(i - 1);
        // In these query methods an empty string is bound as NULL with the generic NULL type, and
        // a null element throws NullPointerException.
        if (paramValue.equals("")) {
          stmt.setNull(i, Types.NULL);
        } else {
          stmt.setString(i, paramValue);
        }
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next()) {
        result.add(rst.getString(1));
      }
    }

    return result;
  }

  /**
   * Executes a query against the schema's connection.
   *
   * <br><br>NOTE: Connection is not closed by this method.
   *
   * @param sql SQL statement to execute
   * @param params
   * @param columnNames
   * @return Values of the first row keyed by the given column names, or null
   * if there are no rows
   * @throws SQLException Thrown if the SQL statement fails for whatever reason
   */
  @Override
  public final Map<String, String> executeMultipleValueQuery(String sql, List<String> params, List<String> columnNames)
      throws SQLException
  {
    checkNotNull(sql);
    checkNotNull(params);
    checkNotNull(columnNames);

    Map<String, String> result = null;
    try (PreparedStatement stmt = getConnection().prepareStatement(sql);) {
      for (int i = 1; i <= params.size(); i++) {
        String paramValue = params.get(i - 1);
        if (paramValue.equals("")) {
          stmt.setNull(i, Types.NULL);
        } else {
          stmt.setString(i, paramValue);
        }
      }

      ResultSet rst = stmt.executeQuery();
      // Only the first row is read. Its columns are mapped by position to the given names, so the
      // i-th name receives column i+1.
      if (rst.next()) {
        result = new HashMap<String, String>();
        for (int i = 0; i < columnNames.size(); i++) {
          String columnVal = rst.getString(i + 1);
          result.put(columnNames.get(i), columnVal);
        }
      }
    }

    return result;
  }

  /**
   * Executes a stored procedure in the database expecting output parameters.
   * The function returns the output values in the order defined by the list of
   * output parameter names given.
   *
   * @param procName Name of stored procedure to execute
   * @param inParamNames Ordered list of input parameter names
   * @param inParamValues Ordered list of input parameter values (values are
   * provided here, not in the procedure signature when calling the stored
   * procedure)
   * @param outParamNames Ordered list of the output parameters, used to provide
   * the names that should be used for each output parameter in the statement
   * registration
   * @return List of output parameters, ordered as defined in the output
   * parameter list.
   * @throws SQLException Thrown if the stored procedure fails
   */
  @Override
  public final List<String> executeStoredProcedure(
      String procName,
      List<String> inParamNames,
      List<String> inParamValues,
      List<String> outParamNames)
      throws SQLException
  {
    return executeStoredProcedure(getConnection(), procName, inParamNames, inParamValues, outParamNames);
  }

  /**
   * Executes a stored procedure in the database expecting output parameters.
   * The function returns the output values in the order defined by the list of
   * output parameter names given.
   *
   * @param con Connection to use to execute stored procedure
   * @param procName Name of stored procedure to execute
   * @param inParamNames Ordered list of input parameter names
   * @param inParamValues Ordered list of input parameter values (values are
   * provided here, not in the procedure signature when calling the stored
   * procedure)
   * @param outParamNames Ordered list of the output parameters, used to provide
   * the names that should be used for each output parameter in the statement
   * registration
   * @return List of output parameters, ordered as defined in the output
   * parameter list.
   * @throws SQLException Thrown if the stored procedure fails
   */
  @Override
  public List<String> executeStoredProcedure(
      Connection con,
      String procName,
      List<String> inParamNames,
      List<String> inParamValues,
      List<String> outParamNames)
      throws SQLException
  {
    checkNotNull(con);
    checkNotNull(procName);
    checkNotNull(inParamNames);
    checkNotNull(inParamValues);
    checkNotNull(outParamNames);

    checkArgument(inParamNames.size() == inParamValues.size(),
        "The number of input parameter names must match number of input parameter values.");

    DbTypeFunctions functions = _dbType.getFunctions();
    String sql = functions.executeProcedure(procName, inParamNames, outParamNames, true);

    List<String> outValues = new ArrayList<String>();
    try (CallableStatement stmt = con.prepareCall(sql);) {

      // Set values for the input parameters
      for (int i = 1; i <= inParamNames.size(); i++) {
        String paramValue = inParamValues.get(i - 1);
        // Unlike the other execute methods, this one binds both null and empty input values as
        // NULL.
        if ((paramValue == null) || paramValue.equals("")) {
          stmt.setNull(i, Types.VARCHAR);
        } else {
          stmt.setString(i, paramValue);
        }
      }

      // Register output parameter names without any value. This tells
      // the driver how to map the output value names to the signature.
      int parameterIndex = inParamNames.size() + 1;
      for (int i = 1; i <= outParamNames.size(); i++) {

        // The type of each output parameter is hard-coded to a BigInt.
        stmt.registerOutParameter(parameterIndex, Types.BIGINT);
        parameterIndex++;
      }

      // Execute the stored procedure
      stmt.execute();

      // Load the values based on a well-ordered list of the output
      // parameters
      parameterIndex = inParamNames.size() + 1;
      for (int i = 1; i <= outParamNames.size(); i++) {
        // Every output is read as a long and then turned into a string, so a SQL NULL comes back
        // as "0".
        outValues.add(String.valueOf(stmt.getLong(parameterIndex)));
        parameterIndex++;
      }
    }

    return outValues;
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.db.DbSchema#dropConstraint(blackboard.db.schema.Constraint)
   */
  @Override
  public final void dropConstraint(Constraint constraint)
      throws SQLException
  {
    checkNotNull(constraint);

    // Any SET NULL trigger is dropped before the constraint itself is dropped.
    dropSetNullTrigger(constraint);
    dropConstraint(constraint.getTableName(), constraint.getConstraintName());
  }

  protected final void dropConstraint(String tableName, String constraintName)
      throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("alter table ");
    sql.append(tableName);
    sql.append(" drop constraint ");
    sql.append(constraintName);

    executeSQL(sql.toString());
  }

  protected final void addCheckValueConstraint(CheckValueConstraint checkValueConstraint)
      throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("alter table ");
    sql.append(checkValueConstraint.getTableName());

    sql.append(getNoCheckSQL());

    sql.append(" add ");
    if (!checkValueConstraint.isNameGenerated()) {
      sql.append("constraint ");
      sql.append(checkValueConstraint.getConstraintName());
    }
    sql.append(" check (");
    sql.append(checkValueConstraint.getColumnReference().getName());
    sql.append(" in (");
    Iterator<AcceptedValue> itr = checkValueConstraint.getAcceptedValues().iterator();
    while (itr.hasNext()) {
      sql.append("'");
      sql.append(itr.next().getValue());
      sql.append("'");
      if (itr.hasNext())
        sql.append(",");
    }
    sql.append(" ) )");

    sql.append(getNoValidateSQL());

    executeSQL(sql.toString());
  }

  /*
   * (non-Javadoc)
   *
   * @see blackboard.db.DbSchema#addConstraint(blackboard.db.schema.Constraint)
   */
  @Override
  public final void addConstraint(Constraint constraint)
      throws SQLException
  {
    addConstraint(constraint, false);
  }

  @Override
  public final void addConstraint(Constraint constraint, boolean removeFirst)
      throws SQLException
  {
    checkNotNull(constraint);

    if (removeFirst) {
      dropConstraint(constraint);
    }

    if (constraint instanceof ForeignKeyConstraint) {
      addForeignKeyConstraint((ForeignKeyConstraint) constraint);
    } else if (constraint instanceof PrimaryKeyConstraint) {
      addPrimaryKeyConstraint((PrimaryKeyConstraint) constraint);
    } else if (constraint instanceof UniqueConstraint) {
      addUniqueConstraint((UniqueConstraint) constraint);
    } else if (constraint instanceof CheckValueConstraint) {
      addCheckValueConstraint((CheckValueConstraint) constraint);
    } else {
      throw new IllegalArgumentException("Constraint " + constraint + " is not a supported constraint type.");
    }
  }

  /**
   * Returns a safe comment string that is used by database implementations when
   * adding comments for tables or columns.
   */
  protected final String getSafeComment(AbstractSchemaElement element)
  {
    String comment = element.getComment();
    if (null != comment) {
      // Single quotes become backticks so that the comment can be embedded in a quoted SQL
      // literal.
      return comment.replace('\'', '`');
    }

    return "";
  }

  /**
   * Comments the table, its columns, indexes and key constraints through addEntityComment.
   */
  @Override
  public void addTableComments(TableDefinition tableDef)
  {
    addEntityComment(tableDef.getTableName(), EntityType.Table, tableDef);
    for (ColumnDefinition columnDef : tableDef.getColumnDefinitions()) {
      addEntityComment(columnDef.getColumnName(), EntityType.Column, columnDef);
    }
    for (IndexDefinition indexDef : tableDef.getIndexDefinitions()) {
      addEntityComment(indexDef.getIndexName(), EntityType.Index, indexDef);
    }

    List<Constraint> constraints = Lists.newArrayList();
    if (null != tableDef.getPrimaryKeyConstraint()) {
      constraints.add(tableDef.getPrimaryKeyConstraint());
    }
    constraints.addAll(tableDef.getForeignKeyConstraints());
    constraints.addAll(tableDef.getUniqueConstraints());
    for (Constraint constraint : constraints) {
      addEntityComment(constraint.getConstraintName(), EntityType.Constraint, constraint);
    }
  }

  public final String loadTableComment(String tableName)
      throws SQLException
  {
    checkNotNull(tableName);

    String comment = null;
    try (PreparedStatement stmt = getConnection().prepareStatement(getLoadTableCommentSQL());) {

      stmt.setString(1, tableName.toLowerCase());
      ResultSet rst = stmt.executeQuery();
      if (rst.next()) {
        comment = rst.getString(1);
      }
    }

    return comment;
  }

  protected abstract String getLoadTableCommentSQL();

  public final Map<String, String> loadColumnComments(String tableName)
  {
    checkNotNull(tableName);

    Map<String, String> result = new HashMap<String, String>();
    try (PreparedStatement stmt = getConnection().prepareStatement(getLoadColumnCommentSQL());) {

      stmt.setString(1, tableName.toLowerCase());
      ResultSet rst = stmt.executeQuery();
      while (rst.next()) {
        String columnName = rst.getString(1).toLowerCase();
        String comment = rst.getString(2);
        result.put(columnName, comment);
      }
    } catch (SQLException e) {
      _log.logError("Unable to load database column comments for table " + tableName, e);
    }
    return result;
  }

  protected abstract String getLoadColumnCommentSQL();

  @Override
  public boolean entityRequiresDropBeforeReplace(EntityType entityType)
  {
    checkNotNull(entityType);

    return false;
  }
}
