/*
 * Abstract JDBC DataSource whose subclasses supply connections, optionally by ConnectionManager
 * priority, while the credential overload always throws. The log writer and login timeout are only
 * stored and returned here. ConnectionWrapper borrows a connection from a ConnectionManager when
 * constructed and gives it back to that same manager when closed.
 */
package blackboard.db.impl;

import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp.DelegatingConnection;

/**
 * A pseudo-DataSource that hands out connections from a ConnectionManager instance.
 * Connections obtained through the ConnectionManager are characterized with a priority.
 *
 */
public abstract class BaseDataSource
implements DataSource
{
  @Override
  public abstract Connection getConnection() throws SQLException;
  
  public abstract Connection getConnection(ConnectionManager.Priority priority) throws SQLException;

	@Override
  public Connection getConnection(String username, String password)
	throws SQLException
	{
		// Credentials are never accepted, so callers must use the no-argument or priority
		// overloads.
		throw new SQLException("This data source is container managed.");
	}

  /**
   * Log writer of this data source.
   */
  private transient PrintWriter _logWriter;

  @Override
  public PrintWriter getLogWriter()
  {
    return _logWriter;
  }
  
  @Override
  public void setLogWriter(PrintWriter out)
  {
    _logWriter = out;
  }
  
  /**
   * How long we should wait when trying to acquire a connection.
   */
  private int _loginTimeout = 0;

  @Override
  public int getLoginTimeout()
  {
    return _loginTimeout;
  }

  @Override
  public void setLoginTimeout(int seconds)
  {
    _loginTimeout = seconds;
  }

  @Override
  public Logger getParentLogger()
  throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("This data source does not support java.util.logging.");
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    // isInstance tests this object itself, so this class, its subclasses or any interface they
    // implement unwrap to this instance; any other type throws.
    if (iface.isInstance(this))
    {
      return (T) this;
    }
    throw new SQLException("Cannot convert " + getClass() + " into a " + iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface)
  {
    return iface.isInstance(this);
  }

  /**
   * Simple wrapper to release a connection when it is "closed".
   */
  protected static class ConnectionWrapper extends DelegatingConnection
  {
    private final ConnectionManager _connMgr;
    public ConnectionWrapper(ConnectionManager connMgr, ConnectionManager.Priority p) throws ConnectionNotAvailableException
    {
      // The connection is borrowed in the constructor, so a failure surfaces as
      // ConnectionNotAvailableException and no wrapper is created.
      super(connMgr.getConnection(p));
      _connMgr = connMgr;
    }
    public ConnectionWrapper(ConnectionManager connMgr) throws ConnectionNotAvailableException
    {
      super(connMgr.getConnection());
      _connMgr = connMgr;
    }
    @Override
    public void close()
    {
      // Closing passes the wrapped connection back to the manager it came from instead of calling
      // close on it directly. getDelegate is used because the manager handed out that connection,
      // not this wrapper.
      _connMgr.releaseConnection(getDelegate());
    }
  }
}
