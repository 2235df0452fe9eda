/*
 * Implements the PostgreSQL side of the schema layer. It maps generic column types to PostgreSQL
 * types, reads columns, indexes and comments back from information_schema and the pg_catalog
 * tables, and sends ALTER, DROP, COMMENT and function-call statements through the inherited
 * executeSQL and getConnection. The nested PgEntityType enum is the shared catalog map: each
 * constant pairs a DDL keyword with the catalog table that lists that kind of object and its name
 * column, and its methods build name and lookup queries from them. Public EntityType values go
 * through PgEntityType.valueOf before any catalog work, with Procedure folded into Function. Index
 * SQL written by getIndexedColumnSQL uses lower(...) and DESC, and getIndexDefinitions parses
 * those same forms back, so the two must change together.
 */
package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.AbstractTableObjectDefinition;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.DbSchema;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.TablespaceSchema;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.base.CharMatcher;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Also implements TablespaceSchema: tablespace names come from the configured data and index
 * directories plus the schema identifier.
 */
public class PostgreSQLSchema extends AbstractDbSchema implements TablespaceSchema
{
  /**
   * Written unquoted into COMMENT statements so that an empty comment clears the description, and
   * also used as the comparison value for an absent existing comment.
   */
  private static final String NULL = "NULL";
  private static final String DESC = "DESC";
  private static final String DESC_SUFFIX = " " + DESC;
  /**
   * Matches an index column expression written as lower(...), with an optional tail; for
   * "lower((title)::text)" the column group is "(title)::text" and trailing is absent.
   */
  private static final Pattern LOWER_PATTERN = Pattern.compile("lower\\((?<column>.+)\\)(?<trailing>.+)?");
  /**
   * Matches a cast suffix up to, but not including, a closing parenthesis, so
   * "nextval('seq'::regclass)" becomes "nextval('seq')" and "'abc'::character varying" becomes
   * "'abc'".
   */
  private static final Pattern TYPE_PATTERN = Pattern.compile("::[^\\)]+");
  private static final String CLASS_CATALOG = "pg_class";
  private static final String RELNAME = "relname";
  /**
   * Package-visible; returned by getTablespaceName when no data directory is configured.
   */
  static final String DEFAULT_TABLESPACE = "pg_default";

  /**
   * The only kinds for which entityRequiresDropBeforeReplace answers true.
   */
  private static final List<EntityType> ENTITIES_REQUIRING_DROP =
     Arrays.asList(EntityType.Procedure, EntityType.Function, EntityType.View);

  /**
   * JDBC escape form in which the first placeholder receives the function's return value and the
   * second %s takes the named argument list.
   */
  private static final String CALL_FMT = "{? = call %s(%s)}";
  private static final String CATALOG_SQL_FMT = "SELECT %s FROM %s";
  /**
   * Tables, indexes, sequences and views all live in pg_class, so lookups there must filter on
   * relkind to pick one kind.
   */
  private static final String CLASS_CATALOG_SQL_FMT = "SELECT %s FROM %s WHERE relkind = '%s'";
  private static final String QUOTED_STR_FMT = "'%s'";
  private static final String DOUBLE_QUOTED_STR_FMT = "\"%s\"";
  /**
   * The database name is placed inside single quotes and compared exactly against datname.
   */
  private static final String TERMINATE_DB_PIDS_SQL_FMT = "SELECT pg_terminate_backend(pid) FROM pg_stat_activity"
      + " WHERE datname = '%s'";


  private static final String GET_INDEX_DEFINITION_SQL;
  /**
   * Rows of one index come out together in key order, which getIndexDefinitions relies on when it
   * appends columns to an index in row order.
   */
  private static final String GET_INDEX_DEFINITION_ORDER_SQL = " ORDER BY i.indexrelid DESC, ORDINAL_POSITION";
  /**
   * Appended after the WHERE clause of the base query, hence the leading AND; its placeholder is
   * the only parameter of the statement.
   */
  private static final String GET_INDEX_DEFINITION_NAME_CLAUSE_SQL = " AND ct.relname = ?";
  private static final String GET_FUNCTION_BY_NAME_SQL;

  /**
   * Both catalog queries are assembled once when the class loads and reused for every call.
   */
  static
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ct.relname AS TABLE_NAME, ");
    sql.append("  i.indisunique, ");
    sql.append("  ci.relname AS INDEX_NAME, ");
    // _pg_expandarray turns indkey into one row per key column, where n is the 1-based position
    // within the index.
    sql.append("(i.keys).n AS ORDINAL_POSITION, ");
    sql.append("pg_catalog.pg_get_indexdef(ci.oid, (i.keys).n, false) AS COLUMN_NAME, ");
    sql.append("CASE am.amcanorder ");
    // indoption is indexed from zero, hence n - 1; bit 1 marks a descending key, and access
    // methods without ordering give NULL.
    sql.append("WHEN true THEN CASE i.indoption[(i.keys).n - 1] & 1 ");
    sql.append("WHEN 1 THEN 'DESC' ");
    sql.append("ELSE 'ASC' ");
    sql.append("END ");
    sql.append("ELSE NULL ");
    sql.append("END AS ASC_OR_DESC, ");
    sql.append("  pg_catalog.pg_get_expr(i.indpred, i.indrelid) AS FILTER_CONDITION ");
    sql.append("FROM pg_catalog.pg_class ct ");
    sql.append("JOIN pg_catalog.pg_namespace n ON (ct.relnamespace = n.oid) ");
    sql.append("JOIN (SELECT i.indexrelid, i.indrelid, i.indoption, ");
    sql.append("      i.indisunique, i.indisclustered, i.indpred, ");
    sql.append("      i.indexprs, ");
    sql.append("      information_schema._pg_expandarray(i.indkey) AS keys ");
    sql.append("      FROM pg_catalog.pg_index i) i ");
    sql.append("ON (ct.oid = i.indrelid) ");
    sql.append("JOIN pg_catalog.pg_class ci ON (ci.oid = i.indexrelid) ");
    sql.append("JOIN pg_catalog.pg_am am ON (ci.relam = am.oid) ");
    // The outer join with the IS NULL test keeps indexes that back no constraint, while indexes
    // behind primary key and unique constraints are left out.
    sql.append("LEFT OUTER JOIN pg_constraint con ON i.indrelid = con.conrelid AND i.indexrelid = con.conindid ");
    sql.append("WHERE (con.contype NOT IN ('p', 'u') OR con.contype IS NULL)");
    GET_INDEX_DEFINITION_SQL = sql.toString();

    sql = new StringBuilder();
    sql.append("SELECT n.nspname AS namespace, p.proname AS function, ");
    sql.append("pg_catalog.pg_get_function_identity_arguments(p.oid) AS arguments ");
    sql.append("FROM pg_catalog.pg_proc p ");
    sql.append("LEFT JOIN pg_catalog.pg_namespace n ON n.oid = p.pronamespace ");
    // Returns one row per overload visible on the search path, each with its schema and identity
    // argument list.
    sql.append("WHERE p.proname = ? ");
    sql.append("AND pg_catalog.pg_function_is_visible(p.oid)");
    GET_FUNCTION_BY_NAME_SQL = sql.toString();
  }

  /**
   * Parameter names compared upper-case in executeStoredProcedure and double-quoted there when
   * used as named arguments.
   */
  private final List<String> FUNCTION_RESERVED_WORDS = Arrays.asList("POSITION", "TIMESTAMP");

  /**
   * Filled lazily by getIndexTablespaceName on first use, or up front through
   * setConfigurationService.
   */
  private Optional<ConfigurationService> _configService = Optional.absent();

  public PostgreSQLSchema(DbType dbType, DbConnectionSettings connectionSettings, String dbName, String dbUserName, String dbPassword, String dbKey, String dbIdentifier)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    super(dbType, connectionSettings, dbName, dbUserName, dbPassword, dbKey, dbIdentifier);
  }

  public PostgreSQLSchema(DbType dbType, DataSource dataSource, String dbName, String dbKey, String dbIdentifier)
  {
    super(dbType, dataSource, dbName, dbKey, dbIdentifier);
  }

  @Override
  @Deprecated
  public final boolean isSqlServer()
  {
    return false;
  }

  @Override
  @Deprecated
  public final boolean isOracle()
  {
    return false;
  }

  /**
   * Builds "SELECT <name column> FROM <catalog>" and reads the first column of each row; for Table
   * that is "SELECT relname FROM pg_class WHERE relkind = 'r'". The list returned is immutable.
   */
  @Override
  public final List<String> getEntityNamesByType(EntityType entityType) throws SQLException
  {
    Preconditions.checkNotNull(entityType);

    PgEntityType pgEntityType = PgEntityType.valueOf(entityType);
    String entitySql = pgEntityType.getEntitySql(pgEntityType.getNameColumn());

    List<String> entityNames = Lists.newArrayList();
    try (Statement stmt = getConnection().createStatement())
    {
      ResultSet rst = stmt.executeQuery(entitySql);
      while (rst.next())
      {
        entityNames.add(rst.getString(1));
      }
    }
    return ImmutableList.copyOf(entityNames);
  }

  @Override
  public final boolean entityExists(String entityName, EntityType entityType) throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);

    return entityExists(entityName, PgEntityType.valueOf(entityType));
  }

  /**
   * Looks the object up by name with getEntityByNameSql and returns what the inherited executeSQL
   * reports for that query.
   */
  protected final boolean entityExists(String entityName, PgEntityType entityType) throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);

    return executeSQL(entityType.getEntityByNameSql(entityName), true);
  }

  /**
   * Splits "users.email" into [users, email]; "users" or "a.b.c" fails checkArgument with
   * IllegalArgumentException, and null fails checkNotNull.
   */
  protected static List<String> splitColumnReference(String entityName)
  {
    ArrayList<String> list = Lists.newArrayList(Splitter.on(".").split(Preconditions.checkNotNull(entityName)));
    Preconditions.checkArgument(list.size() == 2, "The entity name for a column must be in the form tablename.columnname");
    return ImmutableList.copyOf(list);
  }

  @Override
  public final String getImplDataType(String genericDataType)
  {
    // The input is lower-cased first, so every result is lower-case. Only exact matches hit the
    // cases, so "NVARCHAR(255)" falls to default and becomes "varchar(255)", and unknown types
    // such as "varchar(10)" pass through as they are.
    String dataType = genericDataType.toLowerCase();
    switch(dataType)
    {
      case "int":
         return "integer";
      case "biginteger":
      case "id":
         return "bigint";
      case "numeric":
      case "rowversion":
         return "numeric(38,0)";
      case "datetime":
         return "timestamp";
      case "ntext":
         return "text";
      case "image":
         return "bytea";
      default:
         if (dataType.startsWith("nvarchar"))
         {
           return dataType.replaceFirst("nvarchar", "varchar");
         }
         else
         {
           return dataType;
         }
    }
  }

  /**
   * Always returns an empty string once both arguments pass the null checks.
   */
  @Override
  @Deprecated
  public final String getCreationScriptByName(EntityType entityType, String name) throws SQLException
  {
    Preconditions.checkNotNull(entityType);
    Preconditions.checkNotNull(name);

    // the creation SQL is not read from the DB for PostgreSQL, so an empty string is returned
    return "";
  }

  @Override
  public final void createJobs(List<File> schemaDirs) throws SQLException
  {
    Preconditions.checkNotNull(schemaDirs);

    // no-op
  }

  /**
   * Sends up to three separate ALTER statements in a fixed order (type, default, nullability),
   * each only when that property differs. The desired type is mapped through getImplDataType
   * before comparing, so a desired "nvarchar(100)" against a current "varchar(100)" sends no TYPE
   * change.
   */
  @Override
  public final void alterColumn(ColumnDefinition desiredColumn, ColumnDefinition currentColumn) throws SQLException
  {
    String dataType = getImplDataType(desiredColumn.getDataType());
    boolean typeChanged = !dataType.equals(currentColumn.getImplDataType());
    if (typeChanged)
    {
      String typeSql = String.format(" TYPE %s", dataType);
      executeSQL(getAlterTableBuilder(desiredColumn).append(typeSql).toString());
    }

    // An absent desired default produces DROP DEFAULT, not SET DEFAULT NULL.
    Optional<String> desiredDefault = Optional.fromNullable(desiredColumn.getDefaultValue());
    if (isDefaultValueChanged(desiredColumn, currentColumn))
    {
      String defaultSql;
      if (desiredDefault.isPresent())
      {
        defaultSql = String.format(" SET DEFAULT %s", getImplDefaultValue(desiredDefault.get()));
      }
      else
      {
        defaultSql = " DROP DEFAULT";
      }

      executeSQL(getAlterTableBuilder(desiredColumn).append(defaultSql).toString());
    }

    // A desired nullable column gets DROP NOT NULL; a desired non-null one gets SET NOT NULL,
    // which PostgreSQL rejects while any row still holds NULL.
    if (desiredColumn.isNullable() != currentColumn.isNullable())
    {
      String nullStatement = desiredColumn.isNullable() ? " DROP NOT NULL" : " SET NOT NULL";
      executeSQL(getAlterTableBuilder(desiredColumn).append(nullStatement).toString());
    }
  }

  /**
   * Returns "ALTER TABLE users ALTER email" for that column; callers append the TYPE, DEFAULT or
   * NOT NULL clause.
   */
  private StringBuilder getAlterTableBuilder(ColumnDefinition desiredColumn)
  {
    StringBuilder alterTableSql = new StringBuilder();
    alterTableSql.append("ALTER TABLE ");
    alterTableSql.append(desiredColumn.getTableName());
    alterTableSql.append(" ALTER ");
    alterTableSql.append(desiredColumn.getColumnName());
    return alterTableSql;
  }

  @Override
  protected String getDropColumnSQL(ColumnDefinition column)
  {
    // CASCADE lets PostgreSQL also drop objects that depend on the column, such as views or
    // constraints, instead of refusing.
    return String.format("ALTER TABLE %s DROP COLUMN %s CASCADE", column.getTableName(), column.getColumnName());
  }

  @Override
  public final void dropIndex(IndexDefinition currentIndexDef) throws SQLException
  {
    executeSQL(String.format("DROP INDEX %s", currentIndexDef.getIndexName()));
  }

  @Override
  protected String getCCUViewName()
  {
    return "pg_constraint_column_usage";
  }

  /**
   * SET NULL on delete is expressed as a clause on the foreign key itself, so this fragment is
   * appended to the constraint SQL and no trigger is created.
   */
  @Override
  public final String getNullTriggerSql(ForeignKeyConstraint fkConst) throws SQLException
  {
    Preconditions.checkNotNull(fkConst);

    return " ON DELETE SET NULL";
  }

  @Override
  public final void dropSetNullTrigger(Constraint constraint) throws SQLException
  {
    Preconditions.checkNotNull(constraint);

    // no-op: 'ON DELETE SET NULL' is added on the FK constraint through getNullTriggerSql
  }

  @Override
  public final void performCreateSetNullTriggerPostSQL(ForeignKeyConstraint fkConst) throws SQLException
  {
    Preconditions.checkNotNull(fkConst);

    // no-op: 'ON DELETE SET NULL' is added on the FK constraint through getNullTriggerSql
  }

  @Override
  public final String getNoCheckSQL()
  {
    return "";
  }

  @Override
  public final String getNoValidateSQL()
  {
    return "";
  }

  /**
   * Two call paths exist. With an output parameter, the SQL is built here with named arguments,
   * the BIGINT result is registered at index 1 and inputs start at index 2. Without one, the SQL
   * comes from the DbType functions helper and inputs start at index 1. At most one output value
   * is returned.
   */
  @Override
  public final List<String> executeStoredProcedure(Connection con, String procName, List<String> inParamNames,
                                                   List<String> inParamValues, List<String> outParamNames) throws SQLException
  {
    Preconditions.checkNotNull(con);
    Preconditions.checkNotNull(procName);
    Preconditions.checkNotNull(inParamNames);
    Preconditions.checkNotNull(inParamValues);
    Preconditions.checkNotNull(outParamNames);
    Preconditions.checkArgument(inParamNames.size() == inParamValues.size(),
                                "The number of input parameter names must match number of input parameter values.");
    Preconditions.checkArgument(outParamNames.size() < 2, "Only one output parameter is supported");

    boolean hasOutput = !outParamNames.isEmpty();

    String sql;
    if (hasOutput)
    {
      // use named parameters
      Map<String, String> parameters = Maps.newLinkedHashMap();
      // The linked map keeps input order, so the placeholders line up with inParamValues; a name
      // given twice maps to a single key and yields one placeholder.
      for (String parameter : inParamNames)
      {
        if (FUNCTION_RESERVED_WORDS.contains(parameter.toUpperCase()))
        {
          parameters.put(String.format(DOUBLE_QUOTED_STR_FMT, parameter), "?");
        }
        else
        {
          parameters.put(parameter, "?");
        }
      }

      // For inputs ["position", "id"] on proc f this builds {? = call f("position" := ?, id :=
      // ?)}.
      sql = String.format(CALL_FMT, procName, Joiner.on(", ").withKeyValueSeparator(" := ").join(parameters));
    }
    else
    {
      sql = getDbType().getFunctions().executeProcedure(procName, inParamNames, outParamNames, true);
    }

    List<String> outValues = new ArrayList<>();

    try (CallableStatement stmt = con.prepareCall(sql))
    {
      int parameterIndex = 1;
      if (hasOutput)
      {
        stmt.registerOutParameter(1, Types.BIGINT);
        parameterIndex++;
      }

      for (int i = 1; i <= inParamNames.size(); i++)
      {
        String paramValue = inParamValues.get(i - 1);
        // Both null and the empty string are bound as SQL NULL of type VARCHAR; every other value
        // is bound as a string.
        if (paramValue == null || paramValue.equals(""))
        {
          stmt.setNull(parameterIndex, Types.VARCHAR);
        }
        else
        {
          stmt.setString(parameterIndex, paramValue);
        }
        parameterIndex++;
      }

      stmt.execute();

      if (hasOutput)
      {
        // getLong yields 0 for an SQL NULL result, so a NULL return comes back as "0".
        outValues.add(String.valueOf(stmt.getLong(1)));
      }
    }

    return outValues;
  }

  @Override
  public final void rebuildIndex(String indexName, boolean reverse) throws SQLException
  {
    Preconditions.checkNotNull(indexName);

    // no-op
  }

  @Override
  public final void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition currentTableDef,
                                                                 ColumnDefinition currentColumn) throws SQLException
  {
    Preconditions.checkNotNull(currentTableDef);
    Preconditions.checkNotNull(currentColumn);

    // no-op
  }

  /**
   * Compares the wanted comment with the stored one and issues COMMENT ON only when they differ;
   * an SQLException is logged and never thrown. For a column the target is written as
   * table.column, so entityName is replaced.
   */
  @Override
  public final void addEntityComment(String entityName, EntityType entityType, AbstractSchemaElement schemaElement)
  {
    try
    {
      PgEntityType pgEntityType = PgEntityType.valueOf(entityType);
      String pgEntityName = entityName;
      if (schemaElement instanceof ColumnDefinition)
      {
        ColumnDefinition colDef = (ColumnDefinition) schemaElement;
        pgEntityName = String.format("%s.%s", colDef.getTableName(), colDef.getColumnName());
      }

      String comment = getSafeComment(schemaElement).trim();
      // An empty or blank comment becomes the bare NULL keyword; otherwise it is wrapped in single
      // quotes to match how the existing comment is formatted below.
      comment = comment.isEmpty() ? NULL : String.format(QUOTED_STR_FMT, comment);

      String existingComment = getEntityComment(pgEntityName, pgEntityType);
      // Both sides now share one form, so a missing stored comment and an empty new one both read
      // "NULL" and no statement is sent.
      existingComment = existingComment == null ? NULL : String.format(QUOTED_STR_FMT, existingComment);

      if (!comment.equals(existingComment))
      {
        // constraints & triggers require an additional ON <table name> clause in the COMMENT statement
        boolean requiresTable = EntityType.Constraint == entityType || EntityType.Trigger == entityType;
        if (requiresTable)
        {
          // For constraints and triggers the element must be an AbstractTableObjectDefinition; any
          // other type makes the cast throw ClassCastException, which the SQLException handler
          // does not catch.
          String tableName = ((AbstractTableObjectDefinition)schemaElement).getTableName();
          executeSQL(String.format("COMMENT ON %s %s ON %s IS %s",
                                   pgEntityType.toString().toUpperCase(), pgEntityName, tableName, comment));
        }
        else
        {
          executeSQL(String.format("COMMENT ON %s %s IS %s",
                                   pgEntityType.toString().toUpperCase(), pgEntityName, comment));
        }
      }
    }
    catch (SQLException e)
    {
      getLog().logError("Unable to add database comment for entity " + entityName, e);
    }
  }

  /**
   * Reads pg_description by object id and returns the first description, or null if none is found.
   * For a column, objoid is the table's oid and objsubid its attnum. For "users.email" that is
   * objoid = (SELECT oid FROM pg_class WHERE relkind = 'r' AND relname = 'users') AND objsubid =
   * (SELECT attnum FROM pg_attribute WHERE attname = 'email' AND attrelid = (...)).
   */
  protected final String getEntityComment(String entityName, PgEntityType entityType) throws SQLException
  {
    StringBuilder sql = new StringBuilder("SELECT description FROM pg_description WHERE objoid = (");
    if (PgEntityType.Column == entityType)
    {
      List<String> splitReference = splitColumnReference(entityName);
      String tableName = splitReference.get(0);

      sql.append(PgEntityType.Table.getEntityByNameSql(tableName));
      sql.append(")");
      sql.append(" AND objsubid = (");
      sql.append(entityType.getEntityByNameSql(entityName));
      sql.append(")");
    }
    else
    {
      sql.append(entityType.getEntityByNameSql(entityName));
      sql.append(")");
    }

    try (Statement stmt = getConnection().createStatement())
    {
      ResultSet rst = stmt.executeQuery(sql.toString());
      return rst.next() ? rst.getString(1) : null;
    }
  }

  @Override
  protected final Properties getDataSourceProperties(String url, String username, String password)
  {
    // PostgreSQL datasource properties
    Properties properties = new Properties();
    // The url, username and password arguments are not used; the only property returned is
    // protocolVersion.
    properties.put("protocolVersion", "2");
    return properties;
  }

  public final boolean databaseExists(String databaseName) throws SQLException
  {
    return entityExists(databaseName, PgEntityType.Database);
  }

  /**
   * The case-insensitive and reverse flags apply to every column alike, so [title, id] with both
   * set gives " (lower(title) DESC, lower(id) DESC) TABLESPACE <index tablespace>". The tablespace
   * is read from configuration on each call.
   */
  @Override
  protected final String getIndexedColumnSQL(IndexDefinition desiredIndexDef)
  {
    List<String> indexSql = Lists.newArrayList();
    for (ColumnReference column : desiredIndexDef.getColumnReferences())
    {
      String columnSql = desiredIndexDef.isCaseInsensitive() ? String.format("lower(%s)", column.getName()) : column.getName();
      if (desiredIndexDef.isReverse())
      {
        columnSql += DESC_SUFFIX;
      }
      indexSql.add(columnSql);
    }

    return " (" + Joiner.on(", ").join(indexSql) + ") TABLESPACE " + getIndexTablespaceName();
  }

  @Override
  protected final Optional<String> getRowVersionDefaultValue()
  {
    return Optional.of("1");
  }

  @Override
  protected final List<ColumnDefinition> getColumnDefinitions(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT table_name, column_name, data_type, is_nullable, column_default, ");
    sql.append("character_maximum_length, numeric_precision, numeric_scale ");
    sql.append("FROM information_schema.columns ");
    if (byTableName.isPresent())
    {
      sql.append("WHERE table_name = ? ");
    }
    sql.append("ORDER BY table_name, ordinal_position");

    List<ColumnDefinition> colDefsList = new ArrayList<>();

    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        // PostgreSQL folds unquoted identifiers to lower case, so the lookup name is lower-cased
        // to match what information_schema stores.
        stmt.setString(1, byTableName.get().toLowerCase());
      }

      ResultSet rst = stmt.executeQuery();
      while(rst.next())
      {
        String tableName = rst.getString("table_name");
        ColumnDefinition cd = buildColumnDefinition(tableName, rst);
        colDefsList.add(cd);
      }
    }

    // Rows arrive sorted by table and ordinal position, and that order is kept in the immutable
    // list.
    return ImmutableList.copyOf(colDefsList);
  }

  private ColumnDefinition buildColumnDefinition(String tableName, ResultSet rst) throws SQLException
  {
    String columnName = rst.getString("column_name");
    Optional<Integer> charLength = getIntValue("character_maximum_length", rst);
    Optional<Integer> precision = getIntValue("numeric_precision", rst);
    Optional<Integer> scale = getIntValue("numeric_scale", rst);

    // Casts are stripped first, so "('now'::text)::timestamp without time zone" becomes "('now')",
    // which the next check then turns into NOW.
    String defaultValue = rst.getString("column_default");
    if (defaultValue != null)
    {
      defaultValue = stripTypeDelimiters(defaultValue);
    }
    if ("('now')".equals(defaultValue))
    {
      defaultValue = "NOW";
    }

    // For columns read back, the type is mapped into the same forms getImplDataType produces, so
    // alterColumn can compare them as strings.
    String dataType = convertInformationSchemaToDataType(rst.getString("data_type"), charLength, precision, scale);
    boolean isNullable = "YES".equals(rst.getString("is_nullable"));
    boolean isIdentity = ColumnDefinition.isIdentity(columnName, tableName, isNullable);

    return new ColumnDefinition(tableName, columnName, null, dataType, isNullable, defaultValue, isIdentity, null);
  }

  protected final String stripTypeDelimiters(String value)
  {
    Preconditions.checkNotNull(value);
    return TYPE_PATTERN.matcher(value).replaceAll("");
  }

  private Optional<Integer> getIntValue(String columnLabel, ResultSet resultSet) throws SQLException
  {
    // getInt returns 0 for SQL NULL, so wasNull is what tells an absent length or precision apart
    // from a real zero.
    int value = resultSet.getInt(columnLabel);
    return resultSet.wasNull() ? Optional.<Integer> absent() : Optional.of(value);
  }

  /**
   * For example: character of length 1 gives "char(1)"; character varying with no length gives
   * "varchar"; numeric with precision 38 and scale 0 gives "numeric(38,0)", the same string
   * getImplDataType makes for numeric. Any type not listed, such as integer or bytea, is returned
   * unchanged.
   */
  protected final String convertInformationSchemaToDataType(String pgDataType, Optional<Integer> charLength,
                                                          Optional<Integer> precision, Optional<Integer> scale)
  {
    String charType = "varchar";

    switch(pgDataType)
    {
    case "character":
      // Falls into the next case so that character and character varying share the length
      // formatting and differ only in charType.
      charType = "char";
      // fall-through
    case "character varying":
      return charLength.isPresent() ? String.format("%s(%s)", charType, charLength.get()) : charType;
    case "double precision":
      return "float";
    case "numeric":
      // A precision without a scale gives "numeric(10)"; a scale is added only after a precision.
      String dataType = pgDataType;
      if (precision.isPresent())
      {
        dataType += "(" + precision.get();
        if (scale.isPresent())
        {
          dataType += "," + scale.get();
        }
        dataType += ")";
      }

      return dataType;
    case "timestamp without time zone":
      return "timestamp";
    default:
    }

    return pgDataType;
  }

  /**
   * The query returns one row per index column, so rows are grouped by index name. The first row
   * of each index creates its IndexDefinition with that row's unique, reverse and case flags, and
   * later rows only add column references.
   */
  @Override
  protected final List<IndexDefinition> getIndexDefinitions(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder(GET_INDEX_DEFINITION_SQL);
    if (byTableName.isPresent())
    {
      sql.append(GET_INDEX_DEFINITION_NAME_CLAUSE_SQL);
    }
    sql.append(GET_INDEX_DEFINITION_ORDER_SQL);

    List<IndexDefinition> indexes = Lists.newArrayList();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        stmt.setString(1, byTableName.get());
      }

      ResultSet rst = stmt.executeQuery();
      while(rst.next())
      {
        String tableName = rst.getString("table_name");
        String indexName = rst.getString("index_name");
        String columnName = rst.getString("column_name");
        boolean isUnique = rst.getBoolean("indisunique");
        // asc_or_desc is NULL for index methods without ordering
        boolean isReverse = DESC.equalsIgnoreCase(rst.getString("asc_or_desc"));

        IndexDefinition index = getIndexDefinition(tableName, indexName, columnName, isUnique, isReverse);
        ColumnReference columnRef = getColumnReference(columnName);

        // Linear search through the indexes found so far for one with the same name.
        Optional<IndexDefinition> existingIndex = FluentIterable.from(indexes).filter(new Predicate<IndexDefinition>()
        {
          @Override
          public boolean apply(IndexDefinition input)
          {
            return input.getIndexName().equals(index.getIndexName());
          }
        }).first();

        if (existingIndex.isPresent())
        {
          existingIndex.get().getColumnReferences().add(columnRef);
        }
        else
        {
          index.getColumnReferences().add(columnRef);
          indexes.add(index);
        }
      }
    }

    return indexes;
  }

  /**
   * Case insensitivity is inferred from the raw pg_get_indexdef text of the column, and
   * allow-nulls differences are set to be ignored on every index read back.
   */
  IndexDefinition getIndexDefinition(String tableName, String indexName, String columnName, boolean isUnique,
                                     boolean isReverse)
  {
    boolean isCaseInsensitive = isCaseInsensitive(columnName);
    IndexDefinition index =
    new IndexDefinition(indexName, tableName, null, null, isUnique, false, isCaseInsensitive, isReverse, true);
    index.setIgnoreAllowNulls(true);
    return index;
  }

  /**
   * Removes double quotes, so "\"order\"" becomes order. For lower forms it strips the cast and
   * outer parentheses: "lower((title)::text)" gives "(title)::text", then "(title)", then title,
   * with any trailing text appended unchanged.
   */
  private ColumnReference getColumnReference(String columnName)
  {
    String column = CharMatcher.is('"').removeFrom(columnName);
    Matcher matcher = LOWER_PATTERN.matcher(column);
    if (matcher.matches())
    {
      column = CharMatcher.anyOf("()").trimFrom(stripTypeDelimiters(matcher.group("column")));
      column = Joiner.on("").skipNulls().join(column, matcher.group("trailing"));
    }

    return new ColumnReference(column);
  }

  private boolean isCaseInsensitive(String columnName)
  {
    // Tested on the raw text, before getColumnReference removes quotes.
    return LOWER_PATTERN.matcher(columnName).matches();
  }

  @Override
  protected final String getPostOnDeleteSQL(ForeignKeyConstraint fkConst)
  {
    // no-op
    return "";
  }

  @Override
  protected final String getPostAlterTableSQL(ForeignKeyConstraint fkConst)
  {
    // no-op
    return "";
  }

  @Override
  protected final String getLoadTableCommentSQL()
  {
    // no-op: comments are read through getEntityComment
    return "";
  }

  @Override
  protected final String getLoadColumnCommentSQL()
  {
    // no-op: comments are read through getEntityComment
    return "";
  }

  /**
   * The _data suffix is added only when the data and index directories differ.
   */
  @Override
  public final String getDataTablespaceName(String dataDir, String indexDir)
  {
    return getTablespaceName(dataDir, indexDir, "_data");
  }

  @Override
  public final String getIndexTablespaceName(String dataDir, String indexDir)
  {
    // The _indx suffix is added only when the data and index directories differ.
    return getTablespaceName(dataDir, indexDir, "_indx");
  }

  /**
   * Gets the configuration service from the factory on first use and keeps it in _configService,
   * then reads the data directory and index directory properties under their keys as written.
   */
  private String getIndexTablespaceName()
  {
    if (!_configService.isPresent())
    {
      _configService = Optional.of(ConfigurationServiceFactory.getInstance());
    }

    ConfigurationService config = _configService.get();
    String dataDir = config.getBbProperty("bbconfig.database.datadir");
    String indexDir = config.getBbProperty("bbconfig.database.indexdir.oracle");
    return getIndexTablespaceName(dataDir,indexDir);
  }

  protected final void setConfigurationService(ConfigurationService configService)
  {
    _configService = Optional.of(configService);
  }

  /**
   * An empty data directory returns pg_default with a warning before indexDir is checked, so
   * indexDir may be null in that case, while a null dataDir throws NullPointerException. With
   * identifier "BB_Main", dataDir "/d", indexDir "/i" and suffix "_indx" the result is
   * "bb_main_indx"; if the directories match case-insensitively it is "bb_main".
   */
  protected final String getTablespaceName(String dataDir, String indexDir, String suffix)
  {
    Preconditions.checkNotNull(dataDir);

    if (StringUtil.isEmpty(dataDir))
    {
      getLog().logWarning("No data directory defined.  Using default PostgreSQL tablespace.");
      return DEFAULT_TABLESPACE;
    }

    Preconditions.checkNotNull(indexDir);
    Preconditions.checkNotNull(suffix);

    String identifier = getIdentifier();
    String tablespaceName = dataDir.equalsIgnoreCase(indexDir) ? identifier : identifier + suffix;
    return tablespaceName.toLowerCase();
  }

  @Override
  protected final String getSequenceCacheStatement(Optional<String> desiredCacheSize)
  {
    // An absent size gives " CACHE 1"; "20" gives " CACHE 20".
    String cacheSize = desiredCacheSize.isPresent() ? desiredCacheSize.get() : "1" ; // Default to 1.
    return String.format(" CACHE %s", cacheSize);
  }

  @Override
  public boolean entityRequiresDropBeforeReplace(EntityType entityType)
  {
    return ENTITIES_REQUIRING_DROP.contains(Preconditions.checkNotNull(entityType));
  }

  @Override
  public final void dropEntity(String entityName, EntityType entityType) throws SQLException
  {
    // Converts through PgEntityType.valueOf, so a Procedure is dropped as a function.
    dropEntity(Preconditions.checkNotNull(entityName), PgEntityType.valueOf(entityType));
  }

  /**
   * Functions take a separate path so overloads can be named by their arguments. Every other kind
   * becomes "DROP <keyword> IF EXISTS <name>", with CASCADE where the type allows it: Table
   * "users" gives "DROP TABLE IF EXISTS users CASCADE", and Database "MyDb" gives DROP DATABASE IF
   * EXISTS "MyDb".
   */
  protected final void dropEntity(String entityName, PgEntityType entityType) throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    Preconditions.checkNotNull(entityType);

    if (PgEntityType.Function == entityType)
    {
      dropFunction(entityName);
    }
    else
    {
      // if deleting a database, make sure all other active connections to the database are terminated
      if (PgEntityType.Database == entityType)
      {
        // PostgreSQL refuses to drop a database while other sessions are connected to it, so their
        // backends are terminated first.
        executeSQL(String.format(TERMINATE_DB_PIDS_SQL_FMT, entityName));
      }

      StringBuilder sql = new StringBuilder(" DROP ");
      sql.append(entityType.getEntityName());
      sql.append(" IF EXISTS ");
      // Only database names are double-quoted, which keeps their case; other names are written as
      // they stand and folded to lower case by PostgreSQL.
      sql.append(PgEntityType.Database == entityType ? String.format(DOUBLE_QUOTED_STR_FMT, entityName) : entityName);
      if (entityType.requiresCascadeDelete())
      {
        sql.append(" CASCADE");
      }

      executeSQL(sql.toString());
    }
  }

  /**
   * Sends one DROP per visible overload, qualified by schema and argument list, for example "DROP
   * FUNCTION public.f(integer, text) CASCADE"; when no function matches, nothing is sent.
   */
  private void dropFunction(String functionName) throws SQLException
  {
    try (PreparedStatement stmt = getConnection().prepareStatement(GET_FUNCTION_BY_NAME_SQL))
    {
      // capture the function arguments to avoid ambiguity with 'DROP FUNCTION'
      stmt.setString(1, functionName);
      ResultSet rs = stmt.executeQuery();
      while(rs.next())
      {
        String dropSql = String.format("DROP FUNCTION %s.%s(%s) CASCADE",
                                       rs.getString("namespace"),
                                       rs.getString("function"),
                                       rs.getString("arguments"));
        executeSQL(dropSql);
      }
    }
  }

  /**
   * Each constant holds the DDL keyword, the catalog table, that catalog's name column and, for
   * pg_class entries, the relkind that picks the object kind.
   */
  protected enum PgEntityType
  {
    Column("COLUMN", "pg_attribute", "attname")
    {
      // Returning attnum makes column lookups yield the attribute number, which getEntityComment
      // matches against objsubid in pg_description.
      @Override
      public String getOidColumn()
      {
        // we capture 'OID' for columns as the ordinal column of the table
        return "attnum";
      }
    },
    Constraint("CONSTRAINT", "pg_constraint", "conname"),
    Database("DATABASE", "pg_database", "datname") {
      public boolean requiresCascadeDelete() { return false; }
    },
    Function("FUNCTION", "pg_proc", "proname"),
    ForeignDataWrapper("FOREIGN DATA WRAPPER", "pg_foreign_data_wrapper", "fdwname"),
    ForeignServer("SERVER", "pg_foreign_server", "srvname"),
    /**
     * User mappings are looked up by server name and identified by umid instead of oid.
     */
    ForeignUserMapping("USER MAPPING", "pg_user_mappings", "srvname") {
      @Override
      public String getOidColumn()
      {
        return "umid";
      }
    },
    Index("INDEX", CLASS_CATALOG, RELNAME, "i"),
    Sequence("SEQUENCE", CLASS_CATALOG, RELNAME, "S"),
    Table("TABLE", CLASS_CATALOG, RELNAME, "r"),
    Tablespace("TABLESPACE", "pg_tablespace", "spcname") {
      public boolean requiresCascadeDelete() {
        return false;
      }
    },
    Trigger("TRIGGER", "pg_trigger", "tgname"),
    Type("TYPE", "pg_type", "typname"),
    User("USER", "pg_user", "usename") {
      @Override
      public String getOidColumn()
      {
        return "usesysid";
      }
      @Override
      public boolean requiresCascadeDelete()
      {
        // There are no 'cascade' semantics for DROP USER
        return false;
      }
    },
    View("VIEW", CLASS_CATALOG, RELNAME, "v");

    private final String _name;

    private final String _catalog;

    private final String _nameColumn;

    private final String _relKind;

    /**
     * Passes a null relkind, which the main constructor rejects for pg_class entries, so every
     * pg_class constant must use the four-argument form.
     */
    PgEntityType(String name, String catalog, String nameColumn)
    {
      this(name, catalog, nameColumn, null);
    }

    public String getOidColumn()
    {
      // default the OID column to the standard PostgreSQL OID column
      return "oid";
    }

    PgEntityType(String name, String catalog, String nameColumn, String relKind)
    {
      _name = Preconditions.checkNotNull(name);
      _catalog = Preconditions.checkNotNull(catalog);
      _nameColumn = Preconditions.checkNotNull(nameColumn);
      _relKind = relKind;

      // Checked as each constant is built, so a pg_class constant without a relkind makes the enum
      // fail to initialize.
      Preconditions.checkArgument(!CLASS_CATALOG.equals(catalog) || relKind != null,
                                  "Entities in the %s catalog must have a relKind specified", CLASS_CATALOG);
    }

    @Override
    public String toString()
    {
      // Lower-cased constant name, for example ForeignServer gives "foreignserver";
      // addEntityComment upper-cases it to build the COMMENT statement.
      return name().toLowerCase();
    }

    public static PgEntityType valueOf(EntityType entityType)
    {
      Preconditions.checkNotNull(entityType);
      // Maps by identical constant name, so EntityType.Table gives Table; Procedure becomes
      // Function, and a name with no matching constant throws IllegalArgumentException from
      // Enum.valueOf.
      return EntityType.Procedure != entityType ? valueOf(entityType.name()) : Function;
    }

    public String getEntityByNameSql(String entityName)
    {
      return getEntityByNameSql(entityName, this);
    }

    /**
     * Selects the object's id column filtered by name. Sequence "s1" gives "SELECT oid FROM
     * pg_class WHERE relkind = 'S' AND relname = 's1'", and Function "f" gives "SELECT oid FROM
     * pg_proc WHERE proname = 'f'".
     */
    private String getEntityByNameSql(String entityName, PgEntityType entityType)
    {
      Preconditions.checkNotNull(entityName);
      Preconditions.checkNotNull(entityType);

      String nameColumn = entityType.getNameColumn();
      String oidColumn = entityType.getOidColumn();
      String entitySql = getEntitySql(entityType, oidColumn);

      // pg_class queries already carry a WHERE on relkind, so the name test must be joined with
      // AND instead.
      String sqlFormat = entitySql.contains(" WHERE ") ? "%s AND %s = '%s'"
                                                       : "%s WHERE %s = '%s'";
      if (Column == entityType)
      {
        //
        // To uniquely identify a column, the format is: TABLE_NAME.COLUMN_NAME
        // This is a very specific case, so handle here.
        //
        List<String> splitReference = PostgreSQLSchema.splitColumnReference(entityName);
        String tableName = splitReference.get(0);
        String columnName = splitReference.get(1);

        String tableSql = getEntityByNameSql(tableName, Table);
        // Narrows the attribute to the table's oid, since attribute names repeat across tables;
        // "users.email" gives "SELECT attnum FROM pg_attribute WHERE attname = 'email' AND
        // attrelid = (SELECT oid FROM pg_class WHERE relkind = 'r' AND relname = 'users')".
        return String.format(sqlFormat + " AND attrelid = (%s)", entitySql, nameColumn, columnName, tableSql);
      }
      else
      {
        return String.format(sqlFormat, entitySql, nameColumn, entityName);
      }
    }

    public String getEntityName()
    {
      return _name;
    }

    public String getEntitySql(String nameColumn)
    {
      return getEntitySql(this, nameColumn);
    }

    /**
     * Trigger with tgname gives "SELECT tgname FROM pg_trigger"; pg_class types add their relkind
     * filter.
     */
    private String getEntitySql(PgEntityType entityType, String nameColumn)
    {
      String catalog = entityType.getEntityCatalog();

      if (CLASS_CATALOG.equals(catalog))
      {
        String relKind = entityType.getRelKind();
        return String.format(CLASS_CATALOG_SQL_FMT, nameColumn, catalog, relKind);
      }
      else
      {
        return String.format(CATALOG_SQL_FMT, nameColumn, catalog);
      }
    }

    public String getEntityCatalog()
    {
      return _catalog;
    }

    public String getNameColumn()
    {
      return _nameColumn;
    }

    public String getRelKind()
    {
      // Throws NullPointerException for types outside pg_class; getEntitySql calls it only on the
      // pg_class branch.
      return Preconditions.checkNotNull(_relKind, "There is no relkind for entity %s", name());
    }

    /**
     * Database, Tablespace and User override this to false, so dropEntity leaves CASCADE off for
     * them.
     */
    public boolean requiresCascadeDelete()
    {
      // most drop SQL statements for object types will have a complementary 'cascade' form
      return true;
    }
  }
}
