package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DataStoreDescriptor;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * DBCP connection pool over the JDBC driver of the data store: driver class, URL, user and
 * password come from the data store descriptor and its driver properties.
 */
public class DriverDBCPConnectionPoolImpl
extends DBCPConnectionPoolImpl
{
  public DriverDBCPConnectionPoolImpl(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  @Override
  protected void initDataSource(BasicDataSource ds)
    throws InitializationException
  {
    // Only the user has a fallback, the descriptor's database user; URL and password have no
    // default.
    ds.setDriverClassName(_config.getDriver());
    ds.setUrl(getDriverProperty("url", null));
    ds.setUsername(getDriverProperty("user", _config.getDbUser()));
    ds.setPassword(getDriverProperty("password", null));
    // Seconds become the milliseconds setMaxWait expects, e.g. 30 gives 30000; the long literal
    // keeps large values from overflowing int.
    ds.setMaxWait(getLoginTimeout() * 1000L);
  }
}
