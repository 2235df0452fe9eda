package blackboard.db;

import blackboard.base.AppVersion;
import blackboard.base.InitializationException;
import blackboard.db.impl.ConnectionManagerDataSource;
import blackboard.db.schema.DbSchema;
import blackboard.persist.PersistenceRuntimeException;
import blackboard.platform.RuntimeBbServiceException;
import blackboard.platform.config.BbConfig;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.config.ConfigurationServiceFactory;
import blackboard.platform.vxi.data.VirtualInstallation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One database of the installation (a virtual installation's database, the administrative
 * database or a statistics database), with its type, connection manager and schema.
 * <p>
 * Instances are created on first use from the bb-config settings and kept per name.
 */
public class BbDatabase
{
  /** Prefix of the names of statistics databases. */
  private static final String STATS_PREFIX = "stats-";
  /** Pool implementation used unless bb-config names another one. */
  private static final String POOL_CLASS_PROPERTY = "bbconfig.database.pool.class";
  private static final String DEFAULT_POOL_CLASS = "blackboard.db.impl.DriverDBCPConnectionPoolImpl";

  /**
   * One instance per name, shared by all threads, so every caller gets the same connection manager
   * and schema.
   */
  private static final Map<String, BbDatabase> INSTANCES = new ConcurrentHashMap<String, BbDatabase>();

  private final String _name;
  private final DbType _type;
  private final DataStoreDescriptor _descriptor;
  /**
   * Volatile is needed for the checked-then-locked lazy set-up, so other threads never see a
   * half-built manager or schema.
   */
  private volatile ConnectionManager _connectionManager;
  private volatile DbSchema _schema;

  protected BbDatabase(String name, DbType type, DataStoreDescriptor descriptor)
  {
    _name = name;
    _type = type;
    _descriptor = descriptor;
  }

  public static BbDatabase getInstance(String name)
  {
    BbDatabase db = INSTANCES.get(name);
    if (db == null)
    {
      // The second lookup under the lock makes create run only once per name when threads race
      // past the first check.
      synchronized (INSTANCES)
      {
        db = INSTANCES.get(name);
        if (db == null)
        {
          db = create(name);
          INSTANCES.put(name, db);
        }
      }
    }
    return db;
  }

  public static BbDatabase getInstance(VirtualInstallation vi)
  {
    // Virtual installations are keyed by their batch uid, so that uid is also the database name.
    return getInstance(vi.getBbUid());
  }

  /**
   * @return the installation's database, or null when no default database is configured (no
   *         platform configuration, or one that names no database identifier).
   */
  public static BbDatabase getDefaultInstance()
  {
    String name;
    try
    {
      name = getDefaultInstanceName();
    }
    catch (RuntimeBbServiceException e)
    {
      // A failing configuration service counts as "no default database" rather than an error.
      return null;
    }
    // A null name is never passed on, because ConcurrentHashMap rejects null keys.
    return name == null ? null : getInstance(name);
  }

  public static String getDefaultInstanceName()
  {
    return getConfig().getBbProperty(BbConfig.DATABASE_IDENTIFIER);
  }

  public static String getAdminInstanceName()
  {
    return getConfig().getBbProperty(BbConfig.DATABASE_ADMIN_NAME);
  }

  public static BbDatabase getStatisticsInstance(String name)
  {
    return getInstance(STATS_PREFIX + name);
  }

  public static BbDatabase getStatisticsDefaultInstance()
  {
    return getStatisticsInstance(getDefaultInstanceName());
  }

  /** @return every database instance created so far. */
  public static Collection<BbDatabase> getAllInstances()
  {
    // A copy, so callers can iterate while other threads add instances.
    return new ArrayList<BbDatabase>(INSTANCES.values());
  }

  public String getName()
  {
    return _name;
  }

  public DbType getType()
  {
    return _type;
  }

  public DataStoreDescriptor getDescriptor()
  {
    return _descriptor;
  }

  public boolean isSqlServer()
  {
    return "mssql".equals(_type.getTypeName());
  }

  public boolean isOracle()
  {
    return "oracle".equals(_type.getTypeName());
  }

  public ConnectionManager getConnectionManager()
  {
    if (_connectionManager == null)
    {
      synchronized (this)
      {
        if (_connectionManager == null)
        {
          try
          {
            _connectionManager = new ConnectionManager(_descriptor);
          }
          catch (InitializationException e)
          {
            // The two-argument remove drops only this instance, so the next getInstance builds a
            // fresh one, while a replacement another thread already put in place is kept.
            INSTANCES.remove(_name, this);
            throw new PersistenceRuntimeException("Cannot create connection manager for " + _name, e);
          }
        }
      }
    }
    return _connectionManager;
  }

  /** @return the schema of this database, working over its connection manager. */
  public DbSchema getSchema()
  {
    if (_schema == null)
    {
      synchronized (this)
      {
        if (_schema == null)
        {
          try
          {
            // The schema class needs a public constructor taking (DbType, DataSource, String,
            // String, String). Any reflection failure is wrapped, and the field stays null, so a
            // later call retries.
            _schema = _type.getProperties().getSchemaClass()
                .getConstructor(DbType.class, javax.sql.DataSource.class, String.class, String.class, String.class)
                .newInstance(_type, new ConnectionManagerDataSource(getConnectionManager()),
                             _descriptor.getDbName(), _name, getDefaultInstanceName());
          }
          catch (Exception e)
          {
            throw new PersistenceRuntimeException("Cannot create schema for " + _name, e);
          }
        }
      }
    }
    return _schema;
  }

  @Override
  public String toString()
  {
    return "BbDatabase[" + _name + ", " + _type.getTypeName() + "]";
  }

  private static ConfigurationService getConfig()
  {
    return ConfigurationServiceFactory.getInstance();
  }

  /**
   * Builds the instance for a name from the bb-config database settings. Statistics databases
   * use the stats pool sizes and server name, the administrative database the admin ones.
   */
  private static BbDatabase create(String name)
  {
    ConfigurationService config = getConfig();
    DbType type = DbTypes.valueOfFromTypeName(config.getBbProperty(BbConfig.DATABASE_TYPE));

    // The statistics prefix wins over the admin check. For example, "stats-x" gets scope "stats"
    // and reads keys such as "bbconfig.database.stats.password".
    boolean stats = name.startsWith(STATS_PREFIX);
    boolean admin = name.equals(getAdminInstanceName());
    String scope = stats ? "stats" : (admin ? "admin" : "instance");

    String host = config.getBbProperty(BbConfig.DATABASE_SERVER_FULLHOSTNAME);
    // Missing ports default to "0". A non-numeric value makes Integer.parseInt throw
    // NumberFormatException.
    String port = config.getBbProperty(BbConfig.DATABASE_SERVER_PORTNUMBER, "0");
    String instance = config.getBbProperty(BbConfig.DATABASE_SERVER_INSTANCENAME);
    // A statistics database defaults to its own name when no stats server name is configured.
    String dbName = stats ? config.getBbProperty(BbConfig.DATABASE_STATS_SERVER_NAME, name) : name;
    String failoverHost = config.getBbProperty(BbConfig.DATABASE_SERVER_FAILOVER_FULLHOSTNAME);
    String failoverPort = config.getBbProperty(BbConfig.DATABASE_SERVER_FAILOVER_PORTNUMBER, "0");
    DbConnectionSettings settings =
        DbConnectionSettings.createFor(type, host, Integer.parseInt(port), instance, dbName,
                                       config.getBbProperty(BbConfig.DATABASE_SERVER_INSTANCENAMETYPE_ORACLE,
                                                            DbConnectionSettings.OracleConnectionSettings.NAMETYPE_SID),
                                       DbConnectionSettings.OracleConnectionSettings.THIN_DRIVER,
                                       config.getBbProperty(BbConfig.DATABASE_TYPE_ORACLE_TNS),
                                       Boolean.parseBoolean(config.getBbProperty(BbConfig.DATABASE_SERVER_FAILOVER)),
                                       failoverHost, Integer.parseInt(failoverPort));

    // The login user equals the database name, except for the admin database.
    String user = admin ? config.getBbProperty(BbConfig.DATABASE_ADMIN_NAME) : dbName;
    Properties driverProps = new Properties();
    driverProps.setProperty("url", type.getProperties().getJdbcUrl(settings));
    driverProps.setProperty("user", user);
    String password = config.getBbProperty(admin ? BbConfig.DATABASE_ADMIN_PASSWORD
                                                 : "bbconfig.database." + scope + ".password");
    // Password and timeout are set only when configured; absent keys are left out of the driver
    // properties.
    if (password != null)
    {
      driverProps.setProperty("password", password);
    }
    String timeout = config.getBbProperty("bbconfig.database." + scope + ".timeout");
    if (timeout != null)
    {
      driverProps.setProperty("timeout", timeout);
    }

    Properties poolProps = new Properties();
    // Pool sizes that are not configured are left unset.
    copy(config, "bbconfig.database." + scope + ".initpoolsize", poolProps, "init-pool-size");
    copy(config, "bbconfig.database." + scope + ".minpoolsize", poolProps, "min-pool-size");
    copy(config, "bbconfig.database." + scope + ".maxpoolsize", poolProps, "max-pool-size");

    AppVersion appVersion = new AppVersion();
    // Names ending in "-template" mark the descriptor as a template database.
    return new BbDatabase(name, type,
                          new DataStoreDescriptor(name, appVersion, type.getProperties().getDriverClassName(),
                                                  config.getBbProperty(POOL_CLASS_PROPERTY, DEFAULT_POOL_CLASS), host, instance, dbName,
                                                  user, name.endsWith("-template"), driverProps, poolProps));
  }

  private static void copy(ConfigurationService config, String from, Properties props, String to)
  {
    String value = config.getBbProperty(from);
    if (value != null)
    {
      props.setProperty(to, value);
    }
  }
}
