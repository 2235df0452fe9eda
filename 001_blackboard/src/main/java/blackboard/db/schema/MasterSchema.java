package blackboard.db.schema;

import java.sql.SQLException;

/**
 * The administrative schema of a database server, which creates and drops the schemas (users,
 * databases and tablespaces) of the installation.
 */
public interface MasterSchema extends DbSchema
{
  void createDatabase(String dbName, String dbPassword)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;

  void grantReadAccess(DbSchema targetSchema, DbSchema grantedSchema)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException;

  /**
   * This drops the user and the tablespaces of dbName together. dropTablespace and dropUser each
   * drop only one of them.
   */
  void dropUserAndTablespaces(String dbName) throws SQLException;

  void dropTablespace(String dbName) throws SQLException;

  void dropUser(String dbUserName) throws SQLException;

  boolean userExists(String dbUserName) throws SQLException;
}
