package blackboard.db;

import blackboard.base.AppVersion;

import java.util.Properties;

/**
 * Describes one data store (database) a {@link ConnectionManager} connects to: its key, the
 * JDBC driver and pool implementation, the connection details and the driver and pool settings.
 */
public class DataStoreDescriptor
{
  private final String _key;
  private final AppVersion _appVersion;
  private final String _driver;
  private final String _poolClassName;
  private final String _dbHost;
  private final String _dbInstance;
  private final String _dbName;
  private final String _dbUser;
  private final boolean _virtualTemplate;
  private final Properties _driverProps;
  private final Properties _poolProps;

  public DataStoreDescriptor(String key, AppVersion appVersion, String driver, String poolClassName,
                             String dbHost, String dbInstance, String dbName, String dbUser,
                             boolean virtualTemplate, Properties driverProps, Properties poolProps)
  {
    _key = key;
    _appVersion = appVersion;
    _driver = driver;
    _poolClassName = poolClassName;
    _dbHost = dbHost;
    _dbInstance = dbInstance;
    _dbName = dbName;
    _dbUser = dbUser;
    _virtualTemplate = virtualTemplate;
    // A null property set becomes an empty one, so getDriverProps and getPoolProps never return
    // null. A given set is kept by reference, so later changes to it show here.
    _driverProps = driverProps == null ? new Properties() : driverProps;
    _poolProps = poolProps == null ? new Properties() : poolProps;
  }

  /** @return the name the data store is registered under. */
  public String getKey()
  {
    return _key;
  }

  /** @return the application version (and database type) of the data store. */
  public AppVersion getAppVersion()
  {
    return _appVersion;
  }

  public String getDriver()
  {
    return _driver;
  }

  /**
   * Names the ConnectionPoolImpl class, which is built through its (DataStoreDescriptor,
   * ConnectionManager.Priority) constructor.
   */
  public String getPoolClassName()
  {
    return _poolClassName;
  }

  public String getDbHost()
  {
    return _dbHost;
  }

  public String getDbInstance()
  {
    return _dbInstance;
  }

  public String getDbName()
  {
    return _dbName;
  }

  public String getDbUser()
  {
    return _dbUser;
  }

  /** @return true for a template data store, whose pool is initialized only on first use. */
  public boolean isVirtualTemplate()
  {
    return _virtualTemplate;
  }

  public Properties getDriverProps()
  {
    return _driverProps;
  }

  public Properties getPoolProps()
  {
    return _poolProps;
  }

  @Override
  public String toString()
  {
    // E.g. key bb, host dbhost and name bbdb give DataStoreDescriptor[bb@dbhost/bbdb].
    return "DataStoreDescriptor[" + _key + "@" + _dbHost + "/" + _dbName + "]";
  }
}
