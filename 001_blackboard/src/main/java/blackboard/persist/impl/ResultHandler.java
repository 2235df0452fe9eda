package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * An external replacement for the per-row processing of a SelectQuery. It receives the whole
 * result set instead of one row at a time.
 */
public interface ResultHandler
{
  /**
   * Process the Query's result set and return a List of objects that will
   * be added to the query's results.
   * If this method returns null, nothing is added to the query results.
   */
  public List<Object> processResults(SelectQuery query, ResultSet rst)
    throws SQLException, PersistenceException;
}
