package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.DataStoreDescriptor;
import blackboard.platform.log.LogServiceFactory;

import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * Base class for all connection pools that use the DBCP connection pooling libraries for
 * connection pooling.
 *
 */
public abstract class DBCPConnectionPoolImpl
extends AbstractDataSourcePool
{
  /**
   * Will be called to allow the subclass to configure the data source.  This method should setup
   * the driver name, JDBC url, username, and password for the database.
   *
   * @param ds Data Source to configure
   */
  protected abstract void initDataSource(BasicDataSource ds)
    throws InitializationException;

  /**
   * Creates a new instance of DBCPConnectionPoolImpl
   */
  public DBCPConnectionPoolImpl(DataStoreDescriptor config, ConnectionManager.Priority priority)
  {
    super(config, priority);
  }

  /**
   * Creates the data source and initializes it. This implementation creates a DBCP BasicDataSource
   * instance to use for its connection pool.
   * @see AbstractDataSourcePool#initDataSource()
   *
   * @return DataSource that will provide connections to this pool
   */
  @Override
  protected DataSource initDataSource()
  throws InitializationException
  {
    BasicDataSource dataSource;
    dataSource = new BasicDataSource();
    // Allowing access to the underlying connection lets DelegatingConnection callers reach the raw
    // driver connection.
    dataSource.setAccessToUnderlyingConnectionAllowed(true);

    // Subclass configuration runs first so the sizes set afterwards override any it sets.
    initDataSource(dataSource);

    // The initial size comes from the minimum pool size, not from getInitialPoolSize.
    dataSource.setInitialSize(getMinPoolSize());
    dataSource.setMaxActive(getMaxPoolSize());

    return dataSource;
  }

  /**
   * Dispose of any resources acquired in initializing this connection pool.  This will close
   * the connection pool.
   */
  @Override
  public void close()
  {
    try
    {
      // Null when close runs before init created the data source.
      if (getDataSource() != null)
      {
        ((BasicDataSource)getDataSource()).close();
      }
    }
    catch (SQLException err)
    {
      LogServiceFactory.getInstance().logInfo("Could not properly close connection pool " + getPoolName(), err);
    }
  }
}
