package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.DataStoreDescriptor;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;

import javax.sql.DataSource;

/**
 * Base implementation of {@link blackboard.db.ConnectionPoolImpl} for JDBC {@link DataSource}s.
 * It provides some common functionality, such as an initial connection test and appropriate error handling.
 *
 */
public abstract class AbstractDataSourcePool
extends AbstractConnectionPool
{
	/**
	 * DataSource to obtain connections from.
	 */
	private DataSource _dataSource;

	/**
	 * Name of the connection pool.
	 */
	private String _poolName;

	/**
	 * Creates a new instance of AbstractDataSourcePool
	 */
	public AbstractDataSourcePool(DataStoreDescriptor config, ConnectionManager.Priority priority)
	{
		super(config, priority);
	}

	/**
	 * Gets the data source associated with this pool.
	 * @return The data source that will be used to get connections.
	 */
	protected DataSource getDataSource()
	{
		return _dataSource;
	}

	/**
	 * Gets the name of this pool.
	 * @return Name of the connection pool
	 */
	protected String getPoolName()
	{
		return _poolName;
	}

	/**
	 * Initializes the data source and performs common initializations.
	 * @see AbstractConnectionPool#init()
	 */
	public void init()
	throws InitializationException
	{
		// The pool name must be set before initDataSource, which subclasses may use in messages.
		_poolName = _config.getKey();

		_dataSource = initDataSource();

		// test to make sure a connection can be established
		try
		{
			// Acquiring and releasing one connection proves the data source works; failure turns
			// into an InitializationException and aborts init.
			Connection test = getConnection();

			releaseConnection(test);
		}
		catch (ConnectionNotAvailableException err)
		{
			throw new InitializationException(err.getMessage(), err);
		}
	}

	/**
	 * Subclasses implement this method to create the data source.
	 * @return Newly created data source
	 */
	protected abstract DataSource initDataSource()
	throws InitializationException;

	/**
	 * Acquires a connection, retrying on recoverable errors up to 100 attempts.
	 */
	public Connection getConnection()
	throws ConnectionNotAvailableException
	{
		try
		{
			Connection con;
			int i = 0;
			SQLRecoverableException firstError = null;
			// Only SQLRecoverableException is retried, immediately and without delay; any other
			// SQLException ends the loop at once.
			for ( ; ; )
			{
				try
				{
					con = _dataSource.getConnection();
					break;
				}
				catch (SQLRecoverableException sre)
				{
					if (null == firstError)
						firstError = sre;
					// After 100 failed attempts the first error is rethrown, not the last, so the
					// original cause is reported.
					if (++i >= 100)
						throw firstError;
				}
			}

			// A null connection from the data source is returned as is and is not counted.
			if (null != con)
			{
				incrementConnectionCount();
			}
			return con;
		}
		catch (SQLException err)
		{
			throw new ConnectionNotAvailableException(err.getMessage(), err);
		}
	}

	/**
	 * Releases a connection back to the pool.
	 * @see blackboard.db.ConnectionPoolImpl#releaseConnection(Connection)
	 */
	public void releaseConnection(Connection con)
	{
		try
		{
			con.close();

			// The count is decremented only if close succeeded; a failed close leaves the
			// connection counted.
			decrementConnectionCount();
		}
		catch (SQLException e)
		{
			LogServiceFactory.getInstance().logInfo("Could not properly release connection.", e);
		}
	}
}
