package blackboard.db.impl;

import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.ConnectionPoolImpl;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Pool wrapper that hands out {@link SafetyNetConnection} proxies and takes them back unwrapped,
 * so that a caller closing its connection cannot take it away from the pool.
 */
public class SafetyNetConnectionPool extends DelegatingConnectionPool
{
  private SafetyNetConnectionPool(ConnectionPoolImpl pool)
  {
    super(pool);
  }

  public static ConnectionPoolImpl wrapPool(ConnectionPoolImpl pool)
  {
    // Wrapping is idempotent, so a pool never stacks a second proxy layer.
    if (pool instanceof SafetyNetConnectionPool)
    {
      return pool;
    }
    return new SafetyNetConnectionPool(pool);
  }

  @Override
  public Connection getConnection() throws ConnectionNotAvailableException
  {
    // If the delegate throws, nothing is wrapped.
    return SafetyNetConnection.wrap(super.getConnection());
  }

  @Override
  public void releaseConnection(Connection con)
  {
    // The delegate always gets the pooled connection back, never the proxy.
    super.releaseConnection(inner(con));
  }

  @Override
  public void discardConnection(Connection con) throws SQLException
  {
    super.discardConnection(inner(con));
  }

  private static Connection inner(Connection con)
  {
    // Connections that are not safety-net proxies, and null, pass through unchanged.
    Connection inner = SafetyNetConnection.unwrap(con);
    return inner == null ? con : inner;
  }
}
