package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.ConnectionPoolImpl;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection pool that passes every call on to another pool; subclasses add behaviour around
 * the calls they override.
 */
public class DelegatingConnectionPool implements ConnectionPoolImpl
{
  private final ConnectionPoolImpl _delegate;

  public DelegatingConnectionPool(ConnectionPoolImpl delegate)
  {
    _delegate = delegate;
  }

  public ConnectionPoolImpl getDelegate()
  {
    return _delegate;
  }

  public void init() throws InitializationException
  {
    _delegate.init();
  }

  public Connection getConnection() throws ConnectionNotAvailableException
  {
    return _delegate.getConnection();
  }

  public void releaseConnection(Connection con)
  {
    _delegate.releaseConnection(con);
  }

  public void discardConnection(Connection con) throws SQLException
  {
    _delegate.discardConnection(con);
  }

  public void close()
  {
    _delegate.close();
  }

  public int getMinPoolSize()
  {
    return _delegate.getMinPoolSize();
  }

  public int getMaxPoolSize()
  {
    return _delegate.getMaxPoolSize();
  }

  public int getConnectionCount()
  {
    return _delegate.getConnectionCount();
  }

  /**
   * Counts live in the delegate, so the wrapper and the inner pool read and change one count.
   */
  public void incrementConnectionCount()
  {
    _delegate.incrementConnectionCount();
  }

  public void decrementConnectionCount()
  {
    _delegate.decrementConnectionCount();
  }

  @SuppressWarnings("unchecked")
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // The wrapper answers first, so unwrapping to a subclass type yields this object; other types
    // are passed to the delegate and on down the chain.
    if (iface.isAssignableFrom(getClass()))
    {
      return (T) this;
    }
    return _delegate.unwrap(iface);
  }

  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    // Matches unwrap: true for this class's own types or for anything the delegate wraps.
    return iface.isAssignableFrom(getClass()) || _delegate.isWrapperFor(iface);
  }
}
