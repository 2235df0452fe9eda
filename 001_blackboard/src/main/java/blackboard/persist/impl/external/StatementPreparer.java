package blackboard.persist.impl.external;

import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Enables injecting special bind behavior into the normal execution cycle of an 
 * ExternalQuery object.
 */
public interface StatementPreparer
{
  /**
   * Perform arbitrary behavior inside a query <code>prepareStatement()</code> method.
   * 
   * @param query the query
   * @param con database connection
   * @return prepared statement
   * @throws SQLException if a database access error occurs
   * @throws PersistenceException if a non-database error occurs
   */
  public PreparedStatement execute(final ExternalQueryHelper query, final Connection con)
  throws SQLException, PersistenceException;

}
