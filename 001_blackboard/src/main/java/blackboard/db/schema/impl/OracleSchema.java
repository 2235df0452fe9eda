package blackboard.db.schema.impl;

import blackboard.db.DbConnectionSettings;
import blackboard.db.DbType;
import blackboard.db.schema.AbstractSchemaElement;
import blackboard.db.schema.CheckValueConstraint;
import blackboard.db.schema.CheckValueConstraint.AcceptedValue;
import blackboard.db.schema.ColumnDefinition;
import blackboard.db.schema.ColumnReference;
import blackboard.db.schema.Constraint;
import blackboard.db.schema.ForeignKeyConstraint;
import blackboard.db.schema.ForeignKeyConstraint.OnDelete;
import blackboard.db.schema.IndexDefinition;
import blackboard.db.schema.PrimaryKeyConstraint;
import blackboard.db.schema.TableDefinition;
import blackboard.db.schema.TablespaceSchema;
import blackboard.db.schema.UniqueConstraint;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.util.StringUtil;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 * Oracle schema: reads the data dictionary views (USER_*) of the connected schema user and writes
 * Oracle DDL. Names read from the dictionary are lower-cased, as the schema definitions use them.
 */
public class OracleSchema extends AbstractDbSchema implements TablespaceSchema
{
  /** Oracle caches 20 sequence values unless told otherwise. */
  private static final int DEFAULT_SEQUENCE_CACHE = 20;

  /** An indexed expression: a quoted column, optionally within LOWER() for a case-insensitive index. */
  private static final Pattern INDEX_EXPRESSION_PATTERN = Pattern.compile("(?i)(lower\\()?\"?([^\"()]+)\"?\\)?");

  /** Lists the lower-cased names of each entity type as entity_name; columns as table.column. */
  private static final Map<EntityType, String> ENTITY_NAMES_SQL = ImmutableMap.<EntityType, String> builder()
      .put(EntityType.Table, "SELECT LOWER(table_name) entity_name FROM user_tables")
      .put(EntityType.Column, "SELECT LOWER(table_name || '.' || column_name) entity_name FROM user_tab_columns")
      .put(EntityType.Index, "SELECT LOWER(index_name) entity_name FROM user_indexes")
      .put(EntityType.Constraint, "SELECT LOWER(constraint_name) entity_name FROM user_constraints")
      .put(EntityType.Sequence, "SELECT LOWER(sequence_name) entity_name FROM user_sequences")
      .put(EntityType.View, "SELECT LOWER(view_name) entity_name FROM user_views")
      .put(EntityType.Trigger, "SELECT LOWER(trigger_name) entity_name FROM user_triggers")
      .put(EntityType.Procedure,
           "SELECT LOWER(object_name) entity_name FROM user_objects WHERE object_type = 'PROCEDURE'")
      .put(EntityType.Function,
           "SELECT LOWER(object_name) entity_name FROM user_objects WHERE object_type = 'FUNCTION'")
      // each database of the application is a schema user of the Oracle instance
      .put(EntityType.Database, "SELECT LOWER(username) entity_name FROM all_users")
      .put(EntityType.Tablespace, "SELECT LOWER(tablespace_name) entity_name FROM user_tablespaces")
      .put(EntityType.User, "SELECT LOWER(username) entity_name FROM all_users")
      .build();

  public OracleSchema(DbType dbType, DbConnectionSettings connectionSettings, String dbName, String dbUserName,
                      String dbPassword, String dbKey, String dbIdentifier)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException
  {
    super(dbType, connectionSettings, dbName, dbUserName, dbPassword, dbKey, dbIdentifier);
  }

  public OracleSchema(DbType dbType, DataSource dataSource, String dbName, String dbKey, String dbIdentifier)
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
    return true;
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
    return ImmutableList.copyOf(executeSingleValuesQuery(ENTITY_NAMES_SQL.get(entityType), ImmutableList.<String> of()));
  }

  @Override
  public final boolean entityExists(String entityName, EntityType entityType) throws SQLException
  {
    Preconditions.checkNotNull(entityName);
    // The list query becomes a subquery, so existence uses the same lower-cased names as
    // getEntityNamesByType. Columns are looked up as table.column.
    String sql = "SELECT entity_name FROM (" + ENTITY_NAMES_SQL.get(entityType) + ") e WHERE entity_name = LOWER(?)";
    return null != executeSingleValueQuery(sql, ImmutableList.of(entityName));
  }

  @Override
  public final String getImplDataType(String genericDataType)
  {
    // A null type fails here with a NullPointerException.
    String dataType = genericDataType.toLowerCase();
    switch (dataType)
    {
      case "int":
        return "number(10)";
      case "biginteger":
        return "number(19)";
      case "id":
      case "numeric":
      case "rowversion":
        return "number(38)";
      case "datetime":
        return "date";
      case "ntext":
        return "nclob";
      case "text":
        return "clob";
      case "image":
        return "blob";
      default:
        // nvarchar(n) becomes nvarchar2(n) and varchar(n) becomes varchar2(n)
        return dataType.replaceFirst("^(n?)varchar(?!2)", "$1varchar2");
    }
  }

  @Override
  @Deprecated
  public final String getCreationScriptByName(EntityType entityType, String name) throws SQLException
  {
    // Databases are schema users, so DBMS_METADATA is asked for a USER. When the query returns no
    // value, the result is "".
    String objectType = EntityType.Database == entityType ? "USER" : entityType.name().toUpperCase();
    return Strings.nullToEmpty(executeSingleValueQuery("SELECT DBMS_METADATA.GET_DDL(?, UPPER(?)) FROM DUAL",
                                                       ImmutableList.of(objectType, Preconditions.checkNotNull(name))));
  }

  @Override
  public final void alterColumn(ColumnDefinition desiredColumn, ColumnDefinition currentColumn) throws SQLException
  {
    // type, default and nullability go into one MODIFY, each only when it changes (Oracle refuses
    // to set a nullability the column already has)
    List<String> changes = Lists.newArrayList();
    String dataType = getImplDataType(desiredColumn.getDataType());
    // The current type is in the dictionary form from getDictionaryDataType, so both sides are
    // compared in the same spelling.
    if (!dataType.equals(currentColumn.getImplDataType()))
    {
      changes.add(dataType);
    }
    if (isDefaultValueChanged(desiredColumn, currentColumn))
    {
      String defaultValue = desiredColumn.getDefaultValue();
      // An explicit DEFAULT NULL is needed to remove an existing default; leaving the clause out
      // would keep it.
      changes.add("DEFAULT " + (defaultValue == null ? "NULL" : getImplDefaultValue(defaultValue)));
    }
    if (desiredColumn.isNullable() != currentColumn.isNullable())
    {
      changes.add(desiredColumn.isNullable() ? "NULL" : "NOT NULL");
    }
    if (!changes.isEmpty())
    {
      // The parts stay in the order type, DEFAULT, nullability, as Oracle's column clause expects.
      // For example: ALTER TABLE t MODIFY (c number(10) DEFAULT 0 NOT NULL).
      executeSQL(String.format("ALTER TABLE %s MODIFY (%s %s)", desiredColumn.getTableName(),
                               desiredColumn.getColumnName(), Joiner.on(" ").join(changes)));
    }
  }

  @Override
  protected String getDropColumnSQL(ColumnDefinition column)
  {
    // CASCADE CONSTRAINTS also removes constraints that include the column, which Oracle would
    // otherwise refuse to leave behind.
    return String.format("ALTER TABLE %s DROP COLUMN %s CASCADE CONSTRAINTS", column.getTableName(),
                         column.getColumnName());
  }

  @Override
  public final void dropIndex(IndexDefinition currentIndexDef) throws SQLException
  {
    executeSQL("DROP INDEX " + currentIndexDef.getIndexName());
  }

  @Override
  public final void rebuildIndex(String indexName, boolean reverse) throws SQLException
  {
    // NOREVERSE rebuilds a reverse key index as a normal one.
    executeSQL(String.format("ALTER INDEX %s REBUILD %s", indexName, reverse ? "REVERSE" : "NOREVERSE"));
  }

  @Override
  public final void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition currentTableDef,
                                                                 ColumnDefinition currentColumn) throws SQLException
  {
    // no-op: Oracle modifies a column with its indexes and constraints in place
  }

  /**
   * This fragment is appended to the foreign key itself, so the delete rule lives in the
   * constraint.
   */
  @Override
  public final String getNullTriggerSql(ForeignKeyConstraint fkConst) throws SQLException
  {
    // Oracle sets the references to null itself, no trigger needed
    return " ON DELETE SET NULL";
  }

  @Override
  public final void dropSetNullTrigger(Constraint constraint) throws SQLException
  {
    // no-op: 'ON DELETE SET NULL' is part of the FK constraint
  }

  @Override
  public final void performCreateSetNullTriggerPostSQL(ForeignKeyConstraint fkConst) throws SQLException
  {
    // no-op: 'ON DELETE SET NULL' is part of the FK constraint
  }

  @Override
  public final String getNoCheckSQL()
  {
    // Adds nothing to the DDL.
    return "";
  }

  @Override
  public final String getNoValidateSQL()
  {
    return " ENABLE NOVALIDATE";
  }

  @Override
  protected final String getPostOnDeleteSQL(ForeignKeyConstraint fkConst)
  {
    // With ENABLE NOVALIDATE, rows already in the table are not checked against the new key; only
    // later changes are.
    return fkConst.isNoValidate() ? getNoValidateSQL() : "";
  }

  @Override
  protected final String getPostAlterTableSQL(ForeignKeyConstraint fkConst)
  {
    return "";
  }

  @Override
  public final void addEntityComment(String entityName, EntityType entityType, AbstractSchemaElement schemaElement)
  {
    // Oracle keeps comments on tables, views and columns only
    String target;
    if (EntityType.Table == entityType || EntityType.View == entityType)
    {
      target = "TABLE " + entityName;
    }
    else if (EntityType.Column == entityType)
    {
      target = String.format("COLUMN %s.%s", ((ColumnDefinition) schemaElement).getTableName(), entityName);
    }
    else
    {
      return;
    }

    try
    {
      // A failed comment is logged rather than thrown, so the schema change that called this still
      // goes on.
      executeSQL(String.format("COMMENT ON %s IS '%s'", target, getSafeComment(schemaElement).trim()));
    }
    catch (SQLException e)
    {
      getLog().logError("Unable to add database comment for entity " + entityName, e);
    }
  }

  @Override
  protected final String getLoadTableCommentSQL()
  {
    return "SELECT comments FROM user_tab_comments WHERE table_name = UPPER(?)";
  }

  @Override
  protected final String getLoadColumnCommentSQL()
  {
    return "SELECT column_name, comments FROM user_col_comments WHERE table_name = UPPER(?)";
  }

  @Override
  public final String getDataTablespaceName(String dataDir, String indexDir)
  {
    return getTablespaceName(dataDir, indexDir, DATA_TABLESPACE_SUFFIX);
  }

  @Override
  public final String getIndexTablespaceName(String dataDir, String indexDir)
  {
    return getTablespaceName(dataDir, indexDir, INDX_TABLESPACE_SUFFIX);
  }

  private String getTablespaceName(String dataDir, String indexDir, String suffix)
  {
    // data and indexes kept in one directory share one tablespace named after the identifier
    String identifier = getIdentifier();
    // Worked example: with both directories the same, data and indexes both use the lower-cased
    // identifier. With different directories each uses the identifier plus its own suffix.
    return (dataDir.equalsIgnoreCase(indexDir) ? identifier : identifier + suffix).toLowerCase();
  }

  @Override
  protected final String getIndexedColumnSQL(IndexDefinition idxDef)
  {
    List<String> columns = Lists.newArrayList();
    for (ColumnReference column : idxDef.getColumnReferences())
    {
      // The LOWER(col) form is what INDEX_EXPRESSION_PATTERN recognises when the index is read
      // back, so the case-insensitive flag survives a round trip.
      columns.add(idxDef.isCaseInsensitive() ? String.format("LOWER(%s)", column.getName()) : column.getName());
    }

    StringBuilder sql = new StringBuilder(" (").append(Joiner.on(", ").join(columns)).append(")");
    if (idxDef.isReverse())
    {
      sql.append(" REVERSE");
    }

    // without a configured data directory, indexes stay in the user's default tablespace
    ConfigurationService config = ConfigurationServiceFactory.getInstance();
    String dataDir = config.getBbProperty(BbConfig.DATABASE_DATADIR);
    if (StringUtil.notEmpty(dataDir))
    {
      // A missing index directory becomes "", which never equals the non-empty data directory, so
      // indexes then go to the suffixed index tablespace.
      String indexDir = Strings.nullToEmpty(config.getBbProperty(BbConfig.DATABASE_INDEXDIR_ORACLE));
      sql.append(" TABLESPACE ").append(getIndexTablespaceName(dataDir, indexDir));
    }
    return sql.toString();
  }

  @Override
  protected final Optional<String> getRowVersionDefaultValue()
  {
    // Row versions start at 1.
    return Optional.of("1");
  }

  @Override
  protected final String getSequenceCacheStatement(Optional<String> desiredCacheSize)
  {
    // Oracle caches at least 2 values; a smaller size turns the cache off
    int cacheSize = Integer.parseInt(desiredCacheSize.or(String.valueOf(DEFAULT_SEQUENCE_CACHE)));
    // Worked example: an absent size gives CACHE 20, "1" or "0" gives NOCACHE, and "50" gives
    // CACHE 50. A non-numeric size throws NumberFormatException.
    return cacheSize < 2 ? " NOCACHE" : " CACHE " + cacheSize;
  }

  @Override
  protected final Map<String, Optional<String>> getSequenceCacheSizes() throws SQLException
  {
    Map<String, Optional<String>> sequenceCacheSizes = Maps.newHashMap();
    try (Statement stmt = getConnection().createStatement())
    {
      // Closing the statement at the end of the try block also closes this result set.
      ResultSet rst = stmt.executeQuery("SELECT sequence_name, cache_size FROM user_sequences");
      while (rst.next())
      {
        // the default cache is the absent size
        int cacheSize = rst.getInt("cache_size");
        // A sequence cached at 20 reads as absent, the same as one created without a size. A
        // NOCACHE sequence reads as "0", which getSequenceCacheStatement writes back as NOCACHE.
        sequenceCacheSizes.put(rst.getString("sequence_name").toLowerCase(),
                               cacheSize == DEFAULT_SEQUENCE_CACHE ? Optional.<String> absent()
                                                                   : Optional.of(String.valueOf(cacheSize)));
      }
    }
    return ImmutableMap.copyOf(sequenceCacheSizes);
  }

  @Override
  public final void dropEntity(String entityName, EntityType entityType) throws SQLException
  {
    // Oracle has no DROP ... IF EXISTS
    if (!entityExists(entityName, entityType))
    {
      return;
    }

    switch (entityType)
    {
      case Column:
        // The entity name is table.column, as ENTITY_NAMES_SQL lists columns.
        List<String> reference = PostgreSQLSchema.splitColumnReference(entityName);
        executeSQL(String.format("ALTER TABLE %s DROP COLUMN %s CASCADE CONSTRAINTS", reference.get(0),
                                 reference.get(1)));
        break;
      case Constraint:
        // Dropping a constraint needs its table, which only the dictionary knows from the name.
        String tableName = executeSingleValueQuery("SELECT table_name FROM user_constraints WHERE constraint_name = UPPER(?)",
                                                   ImmutableList.of(entityName));
        dropConstraint(tableName, entityName);
        break;
      case Table:
        // CASCADE CONSTRAINTS also drops foreign keys in other tables that point here. PURGE
        // bypasses the recycle bin, so the name and space are freed at once.
        executeSQL(String.format("DROP TABLE %s CASCADE CONSTRAINTS PURGE", entityName));
        break;
      case Database:
      case User:
        // CASCADE drops every object the user owns along with the user.
        executeSQL(String.format("DROP USER %s CASCADE", entityName));
        break;
      case Tablespace:
        executeSQL(String.format("DROP TABLESPACE %s INCLUDING CONTENTS AND DATAFILES", entityName));
        break;
      default:
        // Covers indexes, sequences, views, triggers, procedures and functions, whose DROP keyword
        // is the type name itself.
        executeSQL(String.format("DROP %s %s", entityType.name().toUpperCase(), entityName));
    }
  }

  @Override
  protected final List<ColumnDefinition> getColumnDefinitions(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT table_name, column_name, data_type, nullable, char_length, data_precision, data_scale, ");
    // DATA_DEFAULT is a LONG column, so it is selected and read last
    sql.append("data_default FROM user_tab_columns ");
    if (byTableName.isPresent())
    {
      sql.append("WHERE table_name = UPPER(?) ");
    }
    sql.append("ORDER BY table_name, column_id");

    List<ColumnDefinition> columns = new ArrayList<>();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        stmt.setString(1, byTableName.get());
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        String tableName = rst.getString("table_name").toLowerCase();
        String columnName = rst.getString("column_name").toLowerCase();
        // This reads only columns that come before data_default, so the LONG column is still read
        // last.
        String dataType = getDictionaryDataType(rst);
        boolean isNullable = "Y".equals(rst.getString("nullable"));

        String defaultValue = Strings.emptyToNull(Strings.nullToEmpty(rst.getString("data_default")).trim());
        // An explicit DEFAULT NULL is stored as the text NULL and counts as no default at all.
        if ("NULL".equalsIgnoreCase(defaultValue))
        {
          defaultValue = null;
        }
        else if ("SYSDATE".equalsIgnoreCase(defaultValue))
        {
          defaultValue = "NOW";
        }

        boolean isIdentity = ColumnDefinition.isIdentity(columnName, tableName, isNullable);
        columns.add(new ColumnDefinition(tableName, columnName, null, dataType, isNullable, defaultValue, isIdentity,
                                         null));
      }
    }
    return ImmutableList.copyOf(columns);
  }

  /** @return the column type as getImplDataType writes it, e.g. number(10) or varchar2(255). */
  private String getDictionaryDataType(ResultSet rst) throws SQLException
  {
    String dataType = rst.getString("data_type").toLowerCase();
    switch (dataType)
    {
      case "char":
      case "nchar":
      case "varchar2":
      case "nvarchar2":
        // char_length counts characters, so nvarchar2(255) reads back exactly as getImplDataType
        // writes it and alterColumn sees no change.
        return String.format("%s(%d)", dataType, rst.getInt("char_length"));
      case "number":
        int precision = rst.getInt("data_precision");
        // A NUMBER declared without precision has a null data_precision and reads as plain number.
        // Otherwise NUMBER(10,0) reads as number(10), matching int, and NUMBER(10,2) reads as
        // number(10,2).
        if (rst.wasNull())
        {
          return dataType;
        }
        int scale = rst.getInt("data_scale");
        return scale == 0 ? String.format("number(%d)", precision) : String.format("number(%d,%d)", precision, scale);
      default:
        return dataType;
    }
  }

  @Override
  protected final List<IndexDefinition> getIndexDefinitions(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT i.table_name, i.index_name, i.uniqueness, i.index_type, ic.column_name, ");
    // COLUMN_EXPRESSION is a LONG column, so it is selected and read last
    sql.append("ie.column_expression FROM user_indexes i ");
    sql.append("JOIN user_ind_columns ic ON ic.index_name = i.index_name ");
    sql.append("LEFT OUTER JOIN user_ind_expressions ie ");
    sql.append("  ON ie.index_name = ic.index_name AND ie.column_position = ic.column_position ");
    // indexes that back primary key or unique constraints are read as those constraints
    sql.append("WHERE i.index_type <> 'LOB' AND NOT EXISTS (SELECT 1 FROM user_constraints c ");
    sql.append("  WHERE c.index_name = i.index_name AND c.constraint_type IN ('P', 'U')) ");
    if (byTableName.isPresent())
    {
      sql.append("AND i.table_name = UPPER(?) ");
    }
    sql.append("ORDER BY i.table_name, i.index_name, ic.column_position");

    // A linked map keeps indexes in the order of the query.
    Map<String, IndexDefinition> indexes = Maps.newLinkedHashMap();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        stmt.setString(1, byTableName.get());
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        String tableName = rst.getString("table_name").toLowerCase();
        String indexName = rst.getString("index_name").toLowerCase();
        boolean isUnique = "UNIQUE".equals(rst.getString("uniqueness"));
        // a reverse key index has the type NORMAL/REV
        boolean isReverse = rst.getString("index_type").endsWith("/REV");
        String column = rst.getString("column_name");
        String expression = rst.getString("column_expression");

        // function-based keys (LOWER(col), or a descending column) are named by their expression
        boolean isCaseInsensitive = false;
        if (expression != null)
        {
          // Worked example: LOWER("EMAIL") gives group 1 "LOWER(" and group 2 EMAIL, which is a
          // case-insensitive key on email. "COL" alone gives a plain key on col. An expression the
          // pattern does not match is kept whole as the column name.
          Matcher matcher = INDEX_EXPRESSION_PATTERN.matcher(expression.trim());
          boolean matches = matcher.matches();
          isCaseInsensitive = matches && matcher.group(1) != null;
          column = matches ? matcher.group(2) : expression.trim();
        }

        // Uniqueness, reverse and case-insensitivity are taken from the first row of each index
        // only; later rows only add their column.
        IndexDefinition index = indexes.get(indexName);
        if (index == null)
        {
          index = new IndexDefinition(indexName, tableName, null, null, isUnique, false, isCaseInsensitive, isReverse,
                                      true);
          index.setIgnoreAllowNulls(true);
          indexes.put(indexName, index);
        }
        // Column names are lower-cased, like every name read from the dictionary.
        index.getColumnReferences().add(new ColumnReference(column.toLowerCase()));
      }
    }
    return Lists.newArrayList(indexes.values());
  }

  @Override
  protected final List<Constraint> getConstraints(Optional<String> byTableName) throws SQLException
  {
    StringBuilder sql = new StringBuilder();
    // One row comes back per constraint column, ordered by position, so the first row of a name
    // builds the constraint and each row after it only adds its column.
    sql.append("SELECT c.table_name, c.constraint_name, c.constraint_type, c.generated, c.delete_rule, ");
    sql.append("r.table_name r_table_name, cc.column_name, ");
    // SEARCH_CONDITION is a LONG column, so it is selected and read last
    sql.append("c.search_condition FROM user_constraints c ");
    sql.append("JOIN user_cons_columns cc ON cc.constraint_name = c.constraint_name ");
    sql.append("LEFT OUTER JOIN user_constraints r ON r.constraint_name = c.r_constraint_name ");
    sql.append("WHERE c.constraint_type IN ('P', 'U', 'R', 'C') ");
    if (byTableName.isPresent())
    {
      sql.append("AND c.table_name = UPPER(?) ");
    }
    sql.append("ORDER BY c.table_name, c.constraint_name, cc.position");

    Map<String, Constraint> constraintsByName = Maps.newLinkedHashMap();
    try (PreparedStatement stmt = getConnection().prepareStatement(sql.toString()))
    {
      if (byTableName.isPresent())
      {
        stmt.setString(1, byTableName.get());
      }

      ResultSet rst = stmt.executeQuery();
      while (rst.next())
      {
        String tableName = rst.getString("table_name").toLowerCase();
        String name = rst.getString("constraint_name").toLowerCase();
        String type = rst.getString("constraint_type");
        boolean isNameGenerated = "GENERATED NAME".equals(rst.getString("generated"));
        String deleteRule = rst.getString("delete_rule");
        String referencedTable = rst.getString("r_table_name");
        String column = rst.getString("column_name").toLowerCase();
        String condition = rst.getString("search_condition");

        Constraint constraint = constraintsByName.get(name);
        if (constraint == null)
        {
          switch (type)
          {
            case "P":
              constraint = new PrimaryKeyConstraint(name, tableName, null, isNameGenerated);
              break;
            case "U":
              constraint = new UniqueConstraint(name, tableName, null, isNameGenerated);
              break;
            case "R":
              // Oracle reports the delete rule as CASCADE, SET NULL or NO ACTION; anything other
              // than the first two reads as None.
              OnDelete onDelete = "CASCADE".equals(deleteRule) ? OnDelete.Cascade
                                  : "SET NULL".equals(deleteRule) ? OnDelete.SetNull : OnDelete.None;
              ForeignKeyConstraint fkConstraint = new ForeignKeyConstraint(name, tableName, null, isNameGenerated,
                                                                           onDelete);
              fkConstraint.setReferencedTableName(referencedTable.toLowerCase());
              constraint = fkConstraint;
              break;
            default:
              // NOT NULL columns are checks too; only checks against a list of literals are read
              if (!condition.contains("'"))
              {
                // The constraint is never registered, so every row of a skipped check is skipped
                // the same way.
                continue;
              }
              // the literals are every second piece of the condition split on quotes
              List<AcceptedValue> acceptedValues = new ArrayList<>();
              // Worked example: "status IN ('A', 'B')" splits into "status IN (", "A", ", ", "B"
              // and ")". The odd positions 1 and 3 give the accepted values A and B.
              String[] pieces = condition.split("'");
              for (int i = 1; i < pieces.length; i += 2)
              {
                acceptedValues.add(new AcceptedValue(pieces[i].trim()));
              }
              CheckValueConstraint cvConstraint = new CheckValueConstraint(name, tableName, null, isNameGenerated);
              cvConstraint.setAcceptedValues(acceptedValues);
              constraint = cvConstraint;
          }
          constraintsByName.put(name, constraint);
        }
        // For a check constraint, each row adds one of its columns.
        constraint.getColumnReferences().add(new ColumnReference(column));
      }
    }
    return Lists.newArrayList(constraintsByName.values());
  }
}
