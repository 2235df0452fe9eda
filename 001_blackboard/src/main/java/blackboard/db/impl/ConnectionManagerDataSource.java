package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A {@link javax.sql.DataSource} over a {@link ConnectionManager}: closing a connection obtained
 * here releases it to the manager.
 */
public class ConnectionManagerDataSource extends BaseDataSource
{
  private final ConnectionManager _connMgr;

  public ConnectionManagerDataSource(ConnectionManager connMgr)
  {
    _connMgr = connMgr;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    try
    {
      // The wrapper takes its connection from the manager when it is constructed.
      return new ConnectionWrapper(_connMgr);
    }
    catch (ConnectionNotAvailableException e)
    {
      // DataSource callers can only expect SQLException, so the pool failure is carried as the
      // cause with the same message.
      throw new SQLException(e.getMessage(), e);
    }
  }

  @Override
  public Connection getConnection(ConnectionManager.Priority priority) throws SQLException
  {
    try
    {
      return new ConnectionWrapper(_connMgr, priority);
    }
    catch (ConnectionNotAvailableException e)
    {
      throw new SQLException(e.getMessage(), e);
    }
  }
}
