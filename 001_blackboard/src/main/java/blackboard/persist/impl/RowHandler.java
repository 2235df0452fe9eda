package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Per-row hook for a SelectQuery. The query moves the cursor, and the handler only reads the
 * current row.
 */
public interface RowHandler
{
  /**
   * Track a single row of the result set.  The returned object,
   * if not null, will be added to the query results.  The implementer
   * does not need to advance the results in the result set.
   */
  public Object processRow(SelectQuery query, ResultSet rst)
    throws SQLException, PersistenceException;
}
