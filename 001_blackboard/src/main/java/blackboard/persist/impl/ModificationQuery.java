package blackboard.persist.impl;

import blackboard.persist.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A query that changes rows (insert, update, delete); the number of rows changed is kept.
 */
public abstract class ModificationQuery extends Query
{
  /**
   * Stays 0 until the first execution.
   */
  private int _rowsAffected = 0;

  @Override
  protected void doExecute(Connection con) throws SQLException, PersistenceException
  {
    // The statement handle must be a PreparedStatement set up before doExecute; each run
    // overwrites the count of the previous one.
    _rowsAffected = ((PreparedStatement) getStatementHandle()).executeUpdate();
  }

  /** @return the number of rows changed by the last execution. */
  public int getRowsAffected()
  {
    return _rowsAffected;
  }
}
