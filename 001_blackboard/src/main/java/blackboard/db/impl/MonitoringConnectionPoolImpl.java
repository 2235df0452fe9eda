package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.ConnectionPoolImpl;
import blackboard.platform.monitor.db.impl.ConnectionMonitorImpl;

import java.sql.Connection;

/**
 * Wraps a pool so that the time connections are checked out can be tracked: the pool's checked
 * out count is kept up to date on every get and release.
 */
public class MonitoringConnectionPoolImpl extends DelegatingConnectionPool
{
  /**
   * Kept for callers of getMonitor and getPriority; this class does not read them itself.
   */
  private final ConnectionMonitorImpl _monitor;
  private final ConnectionManager.Priority _priority;

  public MonitoringConnectionPoolImpl(ConnectionPoolImpl pool, ConnectionMonitorImpl monitor,
                                      ConnectionManager.Priority priority)
  {
    super(pool);
    _monitor = monitor;
    _priority = priority;
  }

  public ConnectionMonitorImpl getMonitor()
  {
    return _monitor;
  }

  public ConnectionManager.Priority getPriority()
  {
    return _priority;
  }

  @Override
  public Connection getConnection() throws ConnectionNotAvailableException
  {
    // Counted only once the delegate has returned a connection, so a get that throws leaves the
    // count unchanged.
    Connection con = super.getConnection();
    incrementConnectionCount();
    return con;
  }

  @Override
  public void releaseConnection(Connection con)
  {
    // Counted down only after the delegate has taken the connection back.
    super.releaseConnection(con);
    decrementConnectionCount();
  }
}
