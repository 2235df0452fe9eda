package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.AbstractTableObjectDefinition;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.TableDefinition;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * SQL Server schema: reads INFORMATION_SCHEMA and the sys.* catalog views of the database and
 * writes T-SQL DDL. Names read from the catalog are lower-cased, as the schema definitions use them.
 */
public class MSSqlSchema extends AbstractDbSchema
{
  /** Schema of the application's objects. */
  private static final String DBO = "dbo";

  /**
   * CREATE fails for these types when the object already exists, so they are dropped before being
   * created again.
   */
  private static final List<EntityType> ENTITIES_REQUIRING_DROP =
      Arrays.asList(EntityType.Procedure, EntityType.Function, EntityType.View, EntityType.Trigger);

  /** Lists the lower-cased names of each entity type as entity_name; columns as table.column. */
  private static final Map<EntityType, String> ENTITY_NAMES_SQL = ImmutableMap.<EntityType, String> builder()
      .put(EntityType.Table, "SELECT LOWER(name) entity_name FROM sys.tables")
      .put(EntityType.Column,
           "SELECT LOWER(table_name + '.' + column_name) entity_name FROM information_schema.columns")
      .put(EntityType.Index, "SELECT LOWER(name) entity_name FROM sys.indexes WHERE name IS NOT NULL")
      .put(EntityType.Constraint,
           "SELECT LOWER(name) entity_name FROM sys.objects WHERE type IN ('C', 'D', 'F', 'PK', 'UQ')")
      .put(EntityType.Sequence, "SELECT LOWER(name) entity_name FROM sys.sequences")
      .put(EntityType.View, "SELECT LOWER(name) entity_name FROM sys.views")
      .put(EntityType.Trigger, "SELECT LOWER(name) entity_name FROM sys.triggers")
      .put(EntityType.Procedure, "SELECT LOWER(name) entity_name FROM sys.procedures")
      .put(EntityType.Function, "SELECT LOWER(name) entity_name FROM sys.objects WHERE type IN ('FN', 'IF', 'TF')")
      .put(EntityType.Database, "SELECT LOWER(name) entity_name FROM sys.databases")
      // filegroups are what SQL Server has for tablespaces
      .put(EntityType.Tablespace, "SELECT LOWER(name) entity_name FROM sys.filegroups")
      .put(EntityType.User, "SELECT LOWER(name) entity_name FROM sys.database_principals WHERE type IN ('S', 'U')")
      .build();

  /**
   * These catalog view names are put into the SQL text directly, not bound as parameters.
   */
  private static final String DEFAULT_CONSTRAINTS = "sys.default_constraints";
  private static final String CHECK_CONSTRAINTS = "sys.check_constraints";

  public MSSqlSchema(DbType dbType, DbConnectionSettings connectionSettings, String dbName, String dbUserName,
                     String dbPassword, String dbKey, String dbIdentifier)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    super(dbType, connectionSettings, dbName, dbUserName, dbPassword, dbKey, dbIdentifier);
  }

  public MSSqlSchema(DbType dbType, DataSource dataSource, String dbName, String dbKey, String dbIdentifier)
  {
    super(dbType, dataSource, dbName, dbKey, dbIdentifier);
  }

  @Override
  @Deprecated
  public final boolean isSqlServer()
  {
    return true;
  }

  @Override
  @Deprecated
  public final boolean isOracle()
  {
    return false;
  }

  @Override
  protected final Properties getDataSourceProperties(String url, String username, String password)
  {
    // the driver defaults serve
    return new Properties();
  }

  @Override
  public final List<String> getEntityNamesByType(EntityType entityType) throws SQLException
  {
    // The query has no parameters. The names come back lower-cased, in an immutable copy.
    return ImmutableList.copyOf(executeSingleValuesQuery(ENTITY_NAMES_SQL.get(entityType), ImmutableList.<String> of()));
  }

  @Override
  public final boolean entityExists(String entityName, EntityType entityType) throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    // Both sides are lower-cased, so the lookup ignores case. For example, "Users" finds a table
    // named USERS. The type's listing query is wrapped as a derived table.
    String sql = "SELECT entity_name FROM (" + ENTITY_NAMES_SQL.get(entityType) + ") e WHERE entity_name = LOWER(?)";
    return null != executeSingleValueQuery(sql, ImmutableList.of(entityName));
  }

  @Override
  public boolean entityRequiresDropBeforeReplace(EntityType entityType)
  {
    // CREATE replaces nothing in T-SQL
    return ENTITIES_REQUIRING_DROP.contains(Preconditions.checkNotNull(entityType));
  }

  @Override
  public final String getImplDataType(String genericDataType)
  {
    // The input is lower-cased first, so ID and id both give int. Unknown types pass through
    // lower-cased.
    String dataType = genericDataType.toLowerCase();
    switch (dataType)
    {
      case "id":
        return "int";
      case "biginteger":
        return "bigint";
      case "numeric":
        return "numeric(38,0)";
      default:
        // the generic types are SQL Server's own
        return dataType;
    }
  }

  @Override
  @Deprecated
  public final String getCreationScriptByName(EntityType entityType, String name) throws SQLException
  {
    Preconditions.checkNotNull(entityType);
    // SQL Server keeps the source of modules (views, procedures, functions, triggers) and checks only
    return Strings.nullToEmpty(executeSingleValueQuery("SELECT OBJECT_DEFINITION(OBJECT_ID(?))",
                                                       ImmutableList.of(Preconditions.checkNotNull(name))));
  }

  @Override
  public final void alterColumn(ColumnDefinition desiredColumn, ColumnDefinition currentColumn) throws SQLException
  {
    String tableName = desiredColumn.getTableName();
    String columnName = desiredColumn.getColumnName();
    String dataType = getImplDataType(desiredColumn.getDataType());
    // The desired generic type is mapped before comparing, e.g. numeric becomes numeric(38,0),
    // which is the form getCatalogDataType builds for catalog columns.
    boolean typeChanged = !dataType.equals(currentColumn.getImplDataType());
    boolean defaultChanged = isDefaultValueChanged(desiredColumn, currentColumn);

    // a default is a constraint of its own that also blocks a change of type, so it is dropped
    // first and added again afterwards
    if (typeChanged || defaultChanged)
    {
      // This also runs when only the type changes. A type change with the default unchanged still
      // drops the default and adds it back.
      executeSQL(getDropColumnConstraintsSQL(currentColumn, DEFAULT_CONSTRAINTS));
    }
    // ALTER COLUMN always states type and nullability
    if (typeChanged || desiredColumn.isNullable() != currentColumn.isNullable())
    {
      executeSQL(String.format("ALTER TABLE %s ALTER COLUMN %s %s %s", tableName, columnName, dataType,
                               desiredColumn.isNullable() ? "NULL" : "NOT NULL"));
    }
    // A default is added back only when something changed. If the definition no longer has a
    // default, the column stays without one.
    if ((typeChanged || defaultChanged) && desiredColumn.getDefaultValue() != null)
    {
      executeSQL(String.format("ALTER TABLE %s ADD DEFAULT %s FOR %s", tableName,
                               getImplDefaultValue(desiredColumn.getDefaultValue()), columnName));
    }
  }

  /**
   * @return a batch dropping the constraints in the given catalog views (default or check) that
   *         belong to the column, whatever names SQL Server gave them
   */
  private String getDropColumnConstraintsSQL(ColumnDefinition column, String... catalogViews)
  {
    String tableName = column.getTableName();
    List<String> selects = Lists.newArrayList();
    for (String catalogView : catalogViews)
    {
      // For example, for users.email this selects the constraint names whose parent is
      // OBJECT_ID('users') and whose column id matches that of 'email'.
      selects.add(String.format("SELECT name FROM %s WHERE parent_object_id = OBJECT_ID('%s') "
                                + "AND parent_column_id = COLUMNPROPERTY(OBJECT_ID('%s'), '%s', 'ColumnId')",
                                catalogView, tableName, tableName, column.getColumnName()));
    }
    // Every found name is concatenated into @sql as ALTER TABLE t DROP CONSTRAINT name, and the
    // whole batch is run with one EXEC.
    return String.format("DECLARE @sql nvarchar(max) = N''; "
                         + "SELECT @sql = @sql + N'ALTER TABLE %s DROP CONSTRAINT ' + name + N'; ' FROM (%s) c; "
                         + "EXEC (@sql)", tableName, Joiner.on(" UNION ALL ").join(selects));
  }

  @Override
  protected String getDropColumnSQL(ColumnDefinition column)
  {
    // a column cannot be dropped while default or check constraints are on it
    return getDropColumnConstraintsSQL(column, DEFAULT_CONSTRAINTS, CHECK_CONSTRAINTS)
           + String.format("; ALTER TABLE %s DROP COLUMN %s", column.getTableName(), column.getColumnName());
  }

  @Override
  public final void dropIndex(IndexDefinition currentIndexDef) throws SQLException
  {
    // T-SQL index names are scoped to their table, so DROP INDEX must name the table with ON.
    executeSQL(String.format("DROP INDEX %s ON %s", currentIndexDef.getIndexName(), currentIndexDef.getTableName()));
  }

  @Override
  public final void rebuildIndex(String indexName, boolean reverse) throws SQLException
  {
    Preconditions.checkNotNull(indexName);

    // no-op: reverse key indexes do not exist in SQL Server
  }

  @Override
  public final void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition currentTableDef,
                                                                 ColumnDefinition currentColumn) throws SQLException
  {
    // SQL Server refuses to alter a column that indexes, keys or checks refer to
    String columnName = currentColumn.getColumnName();
    // Indexes are dropped before keys and constraints. Column names are matched ignoring case.
    for (IndexDefinition index : currentTableDef.getIndexDefinitions())
    {
      if (refersTo(index.getColumnReferences(), columnName))
      {
        dropIndex(index);
      }
    }

    List<Constraint> constraints = Lists.<Constraint> newArrayList(currentTableDef.getForeignKeyConstraints());
    constraints.addAll(currentTableDef.getUniqueConstraints());
    // The primary key may be absent, so it is added only when present.
    if (null != currentTableDef.getPrimaryKeyConstraint())
    {
      constraints.add(currentTableDef.getPrimaryKeyConstraint());
    }
    for (Constraint constraint : constraints)
    {
      if (refersTo(constraint.getColumnReferences(), columnName))
      {
        dropConstraint(constraint);
      }
    }
    // Check constraints on the column are found in the catalog and dropped whatever their names.
    executeSQL(getDropColumnConstraintsSQL(currentColumn, CHECK_CONSTRAINTS));
  }

  private static boolean refersTo(List<ColumnReference> columnRefs, String columnName)
  {
    for (ColumnReference columnRef : columnRefs)
    {
      // The comparison ignores case because catalog names are lower-cased while definitions may
      // use other cases.
      if (columnRef.getName().equalsIgnoreCase(columnName))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public final String getNullTriggerSql(ForeignKeyConstraint fkConst) throws SQLException
  {
    Preconditions.checkNotNull(fkConst);

    // SQL Server refuses ON DELETE SET NULL where it makes several cascade paths, so the
    // constraint stays NO ACTION and a trigger clears the references (see
    // performCreateSetNullTriggerPostSQL)
    return "";
  }

  @Override
  public final void performCreateSetNullTriggerPostSQL(ForeignKeyConstraint fkConst) throws SQLException
  {
    String tableName = fkConst.getTableName();
    // Only the first column of the key and of the referenced key is used.
    String columnName = fkConst.getColumnReferences().get(0).getName();
    String referencedTable = fkConst.getReferencedTableName();
    // Without explicit referenced columns, the referenced table's primary key is used. get()
    // throws if that table has no primary key.
    String referencedColumn = fkConst.getFKColumnReferences().isEmpty()
                              ? getPrimaryKeyConstraint(referencedTable).get().getColumnReferences().get(0).getName()
                              : fkConst.getFKColumnReferences().get(0).getName();

    // the constraint is checked before an AFTER trigger runs, so it is no longer checked: the
    // trigger keeps the references valid on delete
    executeSQL(String.format("ALTER TABLE %s NOCHECK CONSTRAINT %s", tableName, fkConst.getConstraintName()));
    // The trigger is created on the referenced table. For example, a key from enrollment.user_id
    // to users.id gives a trigger on users that runs UPDATE enrollment SET user_id = NULL WHERE
    // user_id IN (SELECT id FROM deleted).
    executeSQL(String.format("CREATE TRIGGER %s ON %s AFTER DELETE AS UPDATE %s SET %s = NULL "
                             + "WHERE %s IN (SELECT %s FROM deleted)", getTriggerName(fkConst), referencedTable,
                             tableName, columnName, columnName, referencedColumn));
  }

  @Override
  public final void dropSetNullTrigger(Constraint constraint) throws SQLException
  {
    if (constraint instanceof ForeignKeyConstraint)
    {
      String triggerName = getTriggerName((ForeignKeyConstraint) constraint);
      // Existence is checked first, so a foreign key without a trigger is skipped instead of
      // failing.
      if (entityExists(triggerName, EntityType.Trigger))
      {
        executeSQL("DROP TRIGGER " + triggerName);
      }
    }
  }

  @Override
  public final String getNoCheckSQL()
  {
    // The leading space lets this be appended directly to other SQL.
    return " WITH NOCHECK";
  }

  @Override
  public final String getNoValidateSQL()
  {
    // SQL Server has no separate no-validate clause. No-validate keys get WITH NOCHECK through
    // getPostAlterTableSQL instead.
    return "";
  }

  @Override
  protected final String getPostOnDeleteSQL(ForeignKeyConstraint fkConst)
  {
    // This is empty because ON DELETE SET NULL is replaced by a trigger here.
    return "";
  }

  @Override
  protected final String getPostAlterTableSQL(ForeignKeyConstraint fkConst)
  {
    return fkConst.isNoValidate() ? getNoCheckSQL() : "";
  }

  @Override
  public final List<String> executeStoredProcedure(Connection con, String procName, List<String> inParamNames,
                                                   List<String> inParamValues, List<String> outParamNames)
      throws SQLException
  {
    Preconditions.checkNotNull(con);
    Preconditions.checkNotNull(procName);
    Preconditions.checkArgument(inParamNames.size() == inParamValues.size(),
                                "The number of input parameter names must match number of input parameter values.");
    Preconditions.checkNotNull(outParamNames);

    // the procedures return their output values as a row of a result set, in the order of the
    // output parameter names
    String sql = getDbType().getFunctions().executeProcedure(procName, inParamNames, outParamNames, false);
    List<String> outValues = new ArrayList<>();
    try (CallableStatement stmt = con.prepareCall(sql))
    {
      // JDBC parameters are 1-based and bound in the order of the names. Null and empty values are
      // both bound as SQL NULL, so an empty string cannot be passed.
      for (int i = 1; i <= inParamNames.size(); i++)
      {
        String paramValue = inParamValues.get(i - 1);
        if (paramValue == null || paramValue.equals(""))
        {
          stmt.setNull(i, Types.VARCHAR);
        }
        else
        {
          stmt.setString(i, paramValue);
        }
      }

      // update counts of the procedure's statements come ahead of its result set
      boolean isResultSet = stmt.execute();
      // An update count of -1 with no result set means there are no more results. The loop stops
      // at the first result set or at the end.
      while (!isResultSet && stmt.getUpdateCount() != -1)
      {
        isResultSet = stmt.getMoreResults();
      }
      // Only the first row is read. Each output is read as a long and turned into text, so an SQL
      // NULL gives "0" and a non-numeric value fails.
      if (isResultSet && !outParamNames.isEmpty())
      {
        ResultSet rst = stmt.getResultSet();
        if (rst.next())
        {
          for (int i = 1; i <= outParamNames.size(); i++)
          {
            outValues.add(String.valueOf(rst.getLong(i)));
          }
        }
      }
    }
    // The list is empty when the procedure returns no result set or no row.
    return outValues;
  }

  @Override
  public final void addEntityComment(String entityName, EntityType entityType, AbstractSchemaElement schemaElement)
  {
    // comments are MS_Description extended properties of the object (level 1), or of the column,
    // index or constraint within its table (level 2)
    boolean isTableObject = schemaElement instanceof AbstractTableObjectDefinition;
    // For example, a column comment targets [TABLE, users, COLUMN, email], and a table comment
    // targets [TABLE, users, "", ""].
    List<String> target = isTableObject
        ? ImmutableList.of("TABLE", ((AbstractTableObjectDefinition) schemaElement).getTableName(),
                           entityType.name().toUpperCase(), entityName)
        : ImmutableList.of(entityType.name().toUpperCase(), entityName, "", "");
    try
    {
      // Adding a property that already exists fails, so the existing property is looked for first
      // to choose update or add.
      boolean exists = null != executeSingleValueQuery(
          "SELECT 1 FROM sys.fn_listextendedproperty('MS_Description', 'SCHEMA', '" + DBO + "', ?, ?, ?, ?)", target);
      // Values follow the placeholder order: the comment first, then the four target values.
      List<String> params = Lists.newArrayList(getSafeComment(schemaElement).trim());
      params.addAll(target);
      executeUpdate(String.format("EXEC %s @name = N'MS_Description', @value = ?, @level0type = N'SCHEMA', "
                                  + "@level0name = N'%s', @level1type = ?, @level1name = ?, @level2type = ?, "
                                  + "@level2name = ?",
                                  exists ? "sys.sp_updateextendedproperty" : "sys.sp_addextendedproperty", DBO),
                    params);
    }
    catch (SQLException e)
    {
      // A failure is only logged, so a comment that cannot be written does not stop the schema
      // work.
      getLog().logError("Unable to add database comment for entity " + entityName, e);
    }
  }

  @Override
  protected final String getLoadTableCommentSQL()
  {
    // minor_id = 0 selects the table's own property, not a column's. The cast turns the
    // sql_variant value into text.
    return "SELECT CAST(value AS nvarchar(4000)) FROM sys.extended_properties "
           + "WHERE class = 1 AND major_id = OBJECT_ID(?) AND minor_id = 0 AND name = 'MS_Description'";
  }

  @Override
  protected final String getLoadColumnCommentSQL()
  {
    // For class 1 properties, minor_id is the column id, which joins each comment to its column.
    return "SELECT c.name, CAST(ep.value AS nvarchar(4000)) FROM sys.extended_properties ep "
           + "JOIN sys.columns c ON c.object_id = ep.major_id AND c.column_id = ep.minor_id "
           + "WHERE ep.class = 1 AND ep.major_id = OBJECT_ID(?) AND ep.name = 'MS_Description'";
  }

  @Override
  protected final String getIndexedColumnSQL(IndexDefinition idxDef)
  {
    // the database collation decides case sensitivity, so case-insensitive indexes need nothing
    List<String> columns = Lists.newArrayList();
    for (ColumnReference column : idxDef.getColumnReferences())
    {
      // Reverse becomes DESC on every column, since SQL Server has no reverse key index.
      columns.add(idxDef.isReverse() ? column.getName() + " DESC" : column.getName());
    }
    return " (" + Joiner.on(", ").join(columns) + ")";
  }

  @Override
  protected final Optional<String> getRowVersionDefaultValue()
  {
    // a rowversion column is filled by SQL Server and takes no default
    return Optional.absent();
  }

  @Override
  protected final String getSequenceCacheStatement(Optional<String> desiredCacheSize)
  {
    // For example, "20" gives " CACHE 20", and an absent size gives " NO CACHE".
    return desiredCacheSize.isPresent() ? " CACHE " + desiredCacheSize.get() : " NO CACHE";
  }

  @Override
  public final void dropEntity(String entityName, EntityType entityType) throws SQLException
  {
    // A missing entity is ignored, so dropping it twice does no harm.
    if (!entityExists(entityName, entityType))
    {
      return;
    }

    switch (entityType)
    {
      case Column:
        // Column names arrive as table.column, e.g. users.email.
        List<String> reference = PostgreSQLSchema.splitColumnReference(entityName);
        dropColumn(new ColumnDefinition(reference.get(0), reference.get(1), null, null, true, null, false, null));
        break;
      case Constraint:
        // The constraint's table is looked up by name, because dropConstraint needs the table as
        // well.
        dropConstraint(executeSingleValueQuery("SELECT OBJECT_NAME(parent_object_id) FROM sys.objects WHERE name = ?",
                                               ImmutableList.of(entityName)), entityName);
        break;
      case Index:
        String tableName = executeSingleValueQuery("SELECT OBJECT_NAME(object_id) FROM sys.indexes WHERE name = ?",
                                                   ImmutableList.of(entityName));
        executeSQL(String.format("DROP INDEX %s ON %s", entityName, tableName));
        break;
      case Database:
        // other sessions are ended first, as DROP DATABASE fails while connections remain
        executeSQL(String.format("ALTER DATABASE [%s] SET SINGLE_USER WITH ROLLBACK IMMEDIATE", entityName));
        executeSQL(String.format("DROP DATABASE [%s]", entityName));
        break;
      case Tablespace:
        // Filegroups belong to the schema's own database.
        executeSQL(String.format("ALTER DATABASE [%s] REMOVE FILEGROUP %s", getSchemaName(), entityName));
        break;
      default:
        // For example, View gives DROP VIEW name and Function gives DROP FUNCTION name.
        executeSQL(String.format("DROP %s %s", entityType.name().toUpperCase(), entityName));
    }
  }

  @Override
  protected final List<ColumnDefinition> getColumnDefinitions(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT table_name, column_name, data_type, is_nullable, column_default, ");
    sql.append("character_maximum_length, numeric_precision, numeric_scale, ");
    // IsIdentity needs the object id. QUOTENAME lets schema and table names with special
    // characters resolve.
    sql.append("COLUMNPROPERTY(OBJECT_ID(QUOTENAME(table_schema) + '.' + QUOTENAME(table_name)), column_name, ");
    sql.append("'IsIdentity') is_identity FROM information_schema.columns ");
    if (byTableName.isPresent())
    {
      // The filter value is lower-cased as well, so the match ignores case.
      sql.append("WHERE LOWER(table_name) = ? ");
    }
    sql.append("ORDER BY table_name, ordinal_position");

    List<ColumnDefinition> columns = new ArrayList<>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        stmt.setString(1, byTableName.get().toLowerCase());
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        String tableName = rst.getString("table_name").toLowerCase();
        String columnName = rst.getString("column_name").toLowerCase();
        boolean isNullable = "YES".equals(rst.getString("is_nullable"));

        // defaults come wrapped in parentheses, e.g. ((0)), ('Y') or (getdate())
        String defaultValue = rst.getString("column_default");
        // All enclosing parentheses are stripped, e.g. ((0)) gives 0 and ('Y') gives 'Y'.
        while (defaultValue != null && defaultValue.startsWith("(") && defaultValue.endsWith(")"))
        {
          defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
        }
        // getdate() is stored as NOW, the generic form of the current time.
        if ("getdate()".equalsIgnoreCase(defaultValue))
        {
          defaultValue = "NOW";
        }

        // IsIdentity is 1 only for identity columns.
        columns.add(new ColumnDefinition(tableName, columnName, null, getCatalogDataType(rst), isNullable,
                                         defaultValue, rst.getInt("is_identity") == 1, null));
      }
    }
    return ImmutableList.copyOf(columns);
  }

  /** @return the column type as getImplDataType writes it, e.g. nvarchar(255) or numeric(38,0). */
  private String getCatalogDataType(ResultSet rst) throws SQLException
  {
    String dataType = rst.getString("data_type").toLowerCase();
    switch (dataType)
    {
      case "char":
      case "nchar":
      case "varchar":
      case "nvarchar":
      case "binary":
      case "varbinary":
        // -1 is the length of the (max) types
        int length = rst.getInt("character_maximum_length");
        // For example, nvarchar of length -1 gives nvarchar(max), and varchar of length 50 gives
        // varchar(50).
        return String.format("%s(%s)", dataType, length == -1 ? "max" : String.valueOf(length));
      case "decimal":
      case "numeric":
        // Both decimal and numeric are written as numeric, so numeric(38,0) matches what
        // getImplDataType writes for numeric.
        return String.format("numeric(%d,%d)", rst.getInt("numeric_precision"), rst.getInt("numeric_scale"));
      case "timestamp":
        // rowversion columns are reported under their former name
        return "rowversion";
      default:
        return dataType;
    }
  }

  @Override
  protected final List<IndexDefinition> getIndexDefinitions(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT t.name table_name, i.name index_name, i.is_unique, i.type_desc, c.name column_name, ");
    sql.append("ic.is_descending_key FROM sys.indexes i ");
    sql.append("JOIN sys.tables t ON t.object_id = i.object_id ");
    sql.append("JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id ");
    sql.append("JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id ");
    // indexes that back primary key or unique constraints are read as those constraints
    sql.append("WHERE i.is_primary_key = 0 AND i.is_unique_constraint = 0 AND ic.is_included_column = 0 ");
    if (byTableName.isPresent())
    {
      sql.append("AND LOWER(t.name) = ? ");
    }
    // Ordering keeps each index's rows together and its columns in key order.
    sql.append("ORDER BY t.name, i.name, ic.key_ordinal");

    // A linked map keeps the indexes in query order.
    Map<String, IndexDefinition> indexes = Maps.newLinkedHashMap();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        stmt.setString(1, byTableName.get().toLowerCase());
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        String tableName = rst.getString("table_name").toLowerCase();
        String indexName = rst.getString("index_name").toLowerCase();
        // index names are unique within their table only
        String key = tableName + "." + indexName;
        IndexDefinition index = indexes.get(key);
        if (index == null)
        {
          // Case-insensitivity is left false because the collation decides it. Reverse comes from
          // the descending flag of the index's first column only.
          index = new IndexDefinition(indexName, tableName, null, null, rst.getBoolean("is_unique"),
                                      "CLUSTERED".equals(rst.getString("type_desc")), false,
                                      rst.getBoolean("is_descending_key"), true);
          // Catalog indexes always count as allowing nulls, whatever the definition they are
          // compared with says.
          index.setIgnoreAllowNulls(true);
          indexes.put(key, index);
        }
        // Columns are appended to the list the constructor created from null, in key order.
        index.getColumnReferences().add(new ColumnReference(rst.getString("column_name").toLowerCase()));
      }
    }
    return Lists.newArrayList(indexes.values());
  }
}
