package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionManager;
import blackboard.db.ConnectionPoolImpl;
import blackboard.db.DataStoreDescriptor;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Basic implementation of {@link ConnectionPoolImpl}, providing common functionality such
 * as maintaining connection count and handling high and low priority connections.  This
 * class does not include any pooling abilities.
 *
 */
public abstract class AbstractConnectionPool
implements ConnectionPoolImpl
{
	/**
	 * Name of configuration parameter for initial pool size.
	 */
	private static final String INIT_POOL = "init-pool-size";

	/**
	 * Name of configuration parameter for minimum pool size.
	 */
	private static final String MIN_POOL = "min-pool-size";

	/**
	 * Name of configuration parameter for maximum pool size.
	 */
	private static final String MAX_POOL = "max-pool-size";

	/**
	 * Name of configuration parameter for login timeout.
	 */
	private static final String TIMEOUT = "timeout";

	/**
	 * Name of configuration parameter for initial pool size of a low priority pool.
	 */
	private static final String LOW_PRIORITY_INIT_POOL = "lp-init-pool-size";

	/**
	 * Name of configuration parameter for minimum size of a low priority pool.
	 */
	private static final String LOW_PRIORITY_MIN_POOL = "lp-min-pool-size";

	/**
	 * Name of configuration parameter for maximum size of a low priority pool.
	 */
	private static final String LOW_PRIORITY_MAX_POOL = "lp-max-pool-size";

	/**
	 * Name of configuration parameter for login timeout of a low priority pool.
	 */
	private static final String LOW_PRIORITY_TIMEOUT = "lp-timeout";

	/**
	 * Config information for the Data Store
	 */
	protected final DataStoreDescriptor _config;
	
	/**
	 * Priority of this pool.
	 */
	protected final ConnectionManager.Priority _priority;

	/**
	 * Number of connections currently active.
	 */
	private int _connectionCount = 0;

	/**
	 * Creates a new instance of AbstractConnectionPool
	 */
	public AbstractConnectionPool(DataStoreDescriptor config, ConnectionManager.Priority priority)
	{
		_config = config;
		_priority = priority;
	}

	/**
	 * This method should be called by any subclasses every time a connection is
	 * successfully created.  We do it this way instead of in the
	 * {@link #getConnection()} method so that the subclasses have the option of
	 * recycling connections without incrementing the connection count.
	 */
	public synchronized void incrementConnectionCount()
	{
		// The count is a plain int guarded by this instance's lock.
		_connectionCount++;
	}

	/**
	 * This method should be called by any subclasses every time a connection is
	 * successfully released.  We do it this way instead of in the
	 * {@link #releaseConnection(Connection)} method so that the subclasses have the option of
	 * recycling connections without decrementing the connection count.
	 */
	public synchronized void decrementConnectionCount()
	{
		// Nothing stops the count from going below zero if releases outnumber acquisitions.
		_connectionCount--;
	}

	/**
	 * Default implementation does nothing.
	 * @see ConnectionPoolImpl#init()
	 */
	public void init() throws InitializationException
	{
	}

	/**
	 * Returns the number of active connections associated with this pool.
	 * @see ConnectionPoolImpl#getConnectionCount()
	 */
	public synchronized int getConnectionCount()
	{
		return _connectionCount;
	}

	/**
	 * Default implementation does nothing.
	 * @see ConnectionPoolImpl#discardConnection(Connection)
	 */
	public void discardConnection(Connection con)
	throws SQLException
	{
	}

	/**
	 * If iface is assignable to the class of this instance, it's unwrapped
	 *
	 * @param iface
	 *            a Class defining an interface
	 *
	 */
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface)
	throws SQLException
	{
		// Unwrapping succeeds only when this pool's own class is assignable to iface; no delegate
		// is consulted.
		if (iface.isAssignableFrom(getClass()))
			return (T) this;
		throw new SQLException("Cannot convert " + getClass() + " into a " + iface);
	}

	public boolean isWrapperFor(Class<?> iface)
	throws SQLException
	{
		return iface.isAssignableFrom(getClass());
	}

	@Override
	public int getMinPoolSize()
	{
		// LOW priority pools read the "lp-" prefixed keys; every other priority reads the plain
		// keys.
		String key = (_priority == ConnectionManager.Priority.LOW?LOW_PRIORITY_MIN_POOL:MIN_POOL);

		// Defaults to 1 when the key or the pool properties are absent.
		return getPoolProperty(key, 1);
	}
	
	@Override
	public int getMaxPoolSize()
	{
		String key = (_priority == ConnectionManager.Priority.LOW?LOW_PRIORITY_MAX_POOL:MAX_POOL);

		// Defaults to 10 when the key or the pool properties are absent.
		return getPoolProperty(key, 10);
	}

	/**
	 * Gets the login timeout from the configuration.  Will use the priority to determine which login timeout
	 * should be used.
	 * @return Connection timeout to use in seconds (10 if not specified).
	 */
	protected int getLoginTimeout()
	{
		String key = (_priority == ConnectionManager.Priority.LOW?LOW_PRIORITY_TIMEOUT:TIMEOUT);

		// The timeout is read from the driver properties, not the pool properties like the sizes.
		return getDriverProperty(key, 10);
	}

	/**
	 * Gets the initial pool size for the connection pool.
	 * @return Initial pool size (1 if not specified)
	 */
	protected int getInitialPoolSize()
	{
		String key = (_priority == ConnectionManager.Priority.LOW?LOW_PRIORITY_INIT_POOL:INIT_POOL);

		return getPoolProperty(key, 1);
	}

	/**
	 * Gets a String property from the driver properties in the data source configuration for the connection
	 * pool.  If not present the defaultVal is returned.
	 * @param key Name of the parameter
	 * @param defaultVal Value to return if there is no entry in the configuration file for key
	 * @return Configured value if it exists; defaultVal otherwise
	 */
	protected String getDriverProperty(String key, String defaultVal)
	{
		if (null != _config && null != _config.getDriverProps())
		{
			// Properties.getProperty falls back to defaultVal only when the key is missing; a
			// present but empty value is returned as is.
			return _config.getDriverProps().getProperty(key, defaultVal);
		}

		return defaultVal;
	}

	/**
	 * Gets an integer property from the driver properties in the data source configuration for the connection
	 * pool.  If not present the defaultVal is returned.
	 * @param key Name of the parameter
	 * @param defaultVal Value to return if there is no entry in the configuration file for key
	 * @return Configured value if it exists; defaultVal otherwise
	 */
	protected int getDriverProperty(String key, int defaultVal)
	{
		// A non-numeric configured value makes Integer.parseInt throw NumberFormatException; there
		// is no fallback to defaultVal then.
		return Integer.parseInt(getDriverProperty(key, String.valueOf(defaultVal)));
	}

	/**
	 * Gets a String property from the pool properties in the data source configuration for the connection
	 * pool.  If not present the defaultVal is returned.
	 * @param key Name of the parameter
	 * @param defaultVal Value to return if there is no entry in the configuration file for key
	 * @return Configured value if it exists; defaultVal otherwise
	 */
	protected String getPoolProperty(String key, String defaultVal)
	{
		if (null != _config && null != _config.getPoolProps())
		{
			return _config.getPoolProps().getProperty(key, defaultVal);
		}

		return defaultVal;
	}

	/**
	 * Gets an integer property from the pool properties in the data source configuration for the connection
	 * pool.  If not present the defaultVal is returned.
	 * @param key Name of the parameter
	 * @param defaultVal Value to return if there is no entry in the configuration file for key
	 * @return Configured value if it exists; defaultVal otherwise
	 */
	protected int getPoolProperty(String key, int defaultVal)
	{
		// A non-numeric configured value makes Integer.parseInt throw NumberFormatException rather
		// than returning defaultVal.
		return Integer.parseInt(getPoolProperty(key, String.valueOf(defaultVal)));
	}

	/**
	 * Gets a boolean property from the pool properties in the data source configuration for the connection
	 * pool.  If not present the defaultVal is returned.
	 * @param key Name of the parameter
	 * @param defaultVal Value to return if there is no entry in the configuration file for key
	 * @return Configured value if it exists; defaultVal otherwise
	 */
	protected boolean getPoolProperty(String key, boolean defaultVal)
	{
		// Boolean.parseBoolean treats anything other than "true" (any case) as false, so a
		// misspelled value silently becomes false.
		return Boolean.parseBoolean(getPoolProperty(key, String.valueOf(defaultVal)));
	}

}
