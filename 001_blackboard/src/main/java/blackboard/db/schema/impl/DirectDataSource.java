package blackboard.db.schema.impl;

import blackboard.db.impl.BaseDataSource;
import blackboard.db.ConnectionManager;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

/**
 * A data source opening a new connection with the JDBC driver for every request, for schema work
 * done outside the connection pools.
 */
public class DirectDataSource extends BaseDataSource
{
  private final String _driverClassName;
  private final String _url;
  private final Properties _props;

  public DirectDataSource(String driverClassName, String url, Properties props)
  {
    _driverClassName = driverClassName;
    _url = url;
    _props = props;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    try
    {
      // A new driver instance is created on every call instead of going through DriverManager, so
      // the driver need not be registered. Each call opens a new connection, which the caller must
      // close.
      Driver driver = (Driver) Class.forName(_driverClassName).getDeclaredConstructor().newInstance();
      Connection con = driver.connect(_url, _props);
      // Driver.connect returns null rather than throwing when the URL is not one the driver
      // handles.
      if (con == null)
      {
        throw new SQLException("Driver " + _driverClassName + " does not accept " + _url);
      }
      return con;
    }
    catch (SQLException e)
    {
      // SQLExceptions pass through unwrapped. Only reflection failures are wrapped below.
      throw e;
    }
    catch (Exception e)
    {
      throw new SQLException("Cannot load driver " + _driverClassName, e);
    }
  }

  /** Priorities apply to pooled connections only; a direct connection is the same for all. */
  @Override
  public Connection getConnection(ConnectionManager.Priority priority) throws SQLException
  {
    return getConnection();
  }
}
