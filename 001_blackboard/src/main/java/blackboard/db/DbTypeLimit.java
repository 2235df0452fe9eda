package blackboard.db;

import blackboard.persist.PersistenceException;
import blackboard.persist.impl.QueryParameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Strategies for restricting a query to a range of rows, given per database type.
 */
public interface DbTypeLimit
{


  /**
   * Returns whether the given SQL query has been modified to limit
   * results to a maximum number of rows.  If not, you can restrict
   * the result set using the maximum value by calling
   * setMaxRows() on PreparedStatements or via the limitResultsSet()
   * method on ResultSet.
   */
  public abstract MaxResultLimitedSql limitMaximumResults(String sql, int maxResultRows);

  /**
   * Prepare the given sql to deliver resultsets limited to the maximum number
   * of rows starting at startRow. <code>startRow</code> = row numbers start
   * at 1 (i.e. startRow must be &gt;= 1). A startRow of 0 indicates limit
   * from the first row. <code>maxRows</code> = the maximum number of rows the
   * result set should be limited to or &lt;=0 for unlimited number of rows.
   *
   * @param sql the prepared SQL to fiddle
   * @param params the parameters for the query
   * @param conn the connection to reuse or null to create a new connection
   * @param startRow the starting row for the result set
   * @param maxRows the maximum number of rows to include
   * @return a prepared SQL to return just the desired rows
   */
  public abstract PreparedStatement prepareLimitStatement(String sql,
                                                          List<QueryParameter> params,
                                                          Connection conn,
                                                          int startRow,
                                                          int maxRows)
    throws PersistenceException, SQLException;

  /**
   * Limit the given result set with row numbers starting at startRow with a
   * maximum number of maxRows. Depending on the rdbmm this may create a new
   * resultset from the original result set.
   */

  public abstract ResultSet limitResultSet(ResultSet resultSet,
                                           int startRow,
                                           int maxRows)
    throws SQLException;


}
