package blackboard.db.schema;

import blackboard.db.DbType;
import blackboard.db.logging.DbSchemaLogger;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A database schema: reads its current definitions, creates and alters tables, columns, indexes,
 * constraints and sequences, and runs SQL against it.
 */
public interface DbSchema
{
  /** Kinds of database objects. */
  enum EntityType
  {
    /**
     * Entity kinds passed to entityExists, getEntityNamesByType, dropEntity and the other entity
     * methods; the updater uses Index and Constraint.
     */
    Table, Column, Index, Constraint, Sequence, View, Trigger, Procedure, Function, Database, Tablespace, User
  }

  DbType getDbType();

  String getIdentifier();

  String getSchemaPassword();

  void setCacheEnabled(boolean cacheEnabled);

  boolean isCacheEnabled();

  String getSchemaName();

  String getStatsSchemaName();

  boolean requiresI18NConversion();

  void createIndex(IndexDefinition desiredIndexDef) throws SQLException;

  void createTable(TableDefinition desiredTableDef) throws SQLException;

  void addColumn(ColumnDefinition desiredColumn) throws SQLException;

  /**
   * Takes null for a column without a default, as ColumnDefinition.parse leaves it.
   */
  String getImplDefaultValue(@Nullable String genericDefaultValue);

  void dropColumn(ColumnDefinition column) throws SQLException;

  /**
   * The updater calls this once per schema file with that file's sequences, before any of its
   * tables.
   */
  void createSequences(List<SequenceDefinition> sequenceDefinitions, DbSchemaLogger logger) throws SQLException;

  void alterSequenceDefinition(SequenceDefinition sequence) throws SQLException;

  Connection getConnection() throws SQLException;

  Connection getConnection(boolean forceNew) throws SQLException;

  void closeConnection(Connection con);

  void close() throws SQLException;

  boolean executeSQL(String sql) throws SQLException;

  boolean executeSQL(String sql, boolean noLog) throws SQLException;

  /**
   * The updater takes null to mean the table does not exist and creates it.
   */
  TableDefinition getTableDefinitionByName(String tableName) throws SQLException;

  /**
   * The updater calls this after each existing table it has compared, whether or not it changed
   * anything.
   */
  void clearTableDefinitionByName(String tableName);

  void executeUpdate(String sql, List<String> params) throws SQLException;

  String executeSingleValueQuery(String sql, List<String> params) throws SQLException;

  List<String> executeSingleValuesQuery(String sql, List<String> params) throws SQLException;

  Map<String, String> executeMultipleValueQuery(String sql, List<String> params, List<String> columnNames) throws SQLException;

  List<String> executeStoredProcedure(String procName, List<String> inParamNames, List<String> inParamValues, List<String> outParamNames) throws SQLException;

  List<String> executeStoredProcedure(Connection con, String procName, List<String> inParamNames, List<String> inParamValues, List<String> outParamNames) throws SQLException;

  void dropConstraint(Constraint constraint) throws SQLException;

  void addConstraint(Constraint constraint) throws SQLException;

  void addConstraint(Constraint constraint, boolean removeFirst) throws SQLException;

  boolean entityRequiresDropBeforeReplace(EntityType entityType);

  boolean isSqlServer();

  boolean isOracle();

  List<String> getEntityNamesByType(EntityType entityType) throws SQLException;

  /**
   * The updater checks index and constraint names with this before creating them, so an existing
   * name is never created again.
   */
  boolean entityExists(String entityName, EntityType entityType) throws SQLException;

  String getImplDataType(String genericDataType);

  String getCreationScriptByName(EntityType entityType, String name) throws SQLException;

  void createJobs(List<File> schemaDirs) throws SQLException;

  void alterColumn(ColumnDefinition desiredColumn, ColumnDefinition currentColumn) throws SQLException;

  void dropIndex(IndexDefinition currentIndexDef) throws SQLException;

  String getNullTriggerSql(ForeignKeyConstraint fkConst) throws SQLException;

  void dropSetNullTrigger(Constraint constraint) throws SQLException;

  void performCreateSetNullTriggerPostSQL(ForeignKeyConstraint fkConst) throws SQLException;

  String getNoCheckSQL();

  String getNoValidateSQL();


  void rebuildIndex(String indexName, boolean reverse) throws SQLException;

  void dropRestrictingIndexesAndConstraintsOnColumn(TableDefinition currentTableDef, ColumnDefinition currentColumn) throws SQLException;

  void addTableComments(TableDefinition tableDef);

  void addEntityComment(String entityName, EntityType entityType, AbstractSchemaElement schemaElement);




  void dropEntity(String entityName, EntityType entityType) throws SQLException;

}
