package blackboard.db;

import blackboard.util.StringUtil;

import com.google.common.base.Preconditions;

/**
 * Value object for collecting and storing the user input used to build a
 * connection string.
 *
 */
public abstract class DbConnectionSettings
{
  private String _hostname;
  private int _port;

  /**
   * @param hostname the name of the host
   * @param port the port number
   */
  private DbConnectionSettings(final String hostname, final int port)
  {
    // only positive ports are accepted
    Preconditions.checkArgument(port > 0);
    // A null hostname throws NullPointerException; an empty hostname is accepted here.
    _hostname = Preconditions.checkNotNull(hostname);
    _port = port;
  }

  /**
   * @return the host/domain name in use for the platform.
   */
  public String getHostname()
  {
    return _hostname;
  }

  public int getPort()
  {
    return _port;
  }

  /**
   * Empty instance name type or driver type is accepted and replaced by a default in the getters,
   * but null throws NullPointerException.
   */
  public static class OracleConnectionSettings extends DbConnectionSettings
  {
    public static final String NAMETYPE_SID = "SID";
    public static final String THIN_DRIVER = "thin";
    public static final int DEFAULT_PORT = 1521;

    private String _driverType;
    private String _instanceNameType;
    private String _instanceName;
    private String _tnsName;

    /**
     * @param hostname the name of the host
     * @param port the port number
     * @param instanceNameType the type of {@link #_instanceName}, either SID or
     *                         TNS Name
     * @param instanceName the name of the instance connecting to.
     * @param driverType the {@link #_driverType}
     * @param tnsName the TNS name
     */
    public OracleConnectionSettings(final String hostname, final int port, final String instanceNameType,
        final String instanceName, final String driverType, final String tnsName)
    {
      super(hostname, port);
      _instanceNameType = Preconditions.checkNotNull(instanceNameType);
      _instanceName = Preconditions.checkNotNull(instanceName);
      _driverType = Preconditions.checkNotNull(driverType);
      _tnsName = Preconditions.checkNotNull(tnsName);
    }

    public String getInstanceNameType()
    {
      // Stored as given; SID is reported only when the stored value is empty.
      if(StringUtil.isEmpty(_instanceNameType))
      {
        return NAMETYPE_SID;
      }
      else
      {
        return _instanceNameType;
      }
    }

    public String getInstanceName()
    {
      return _instanceName;
    }

    public String getDriverType()
    {
      // Falls back to the thin driver only for an empty value; a non-empty value is returned
      // unchanged.
      if(StringUtil.isEmpty(_driverType))
      {
        return THIN_DRIVER;
      }
      else
      {
        return _driverType;
      }
    }

    public String getTnsName()
    {
      return _tnsName;
    }

  }

  public static class PostgreSQLConnectionSettings extends DbConnectionSettings
  {
    private String _databaseName;

    public PostgreSQLConnectionSettings(final String hostname, final int port, final String databaseName)
    {
      super(hostname, port);
      _databaseName = Preconditions.checkNotNull(databaseName);
      // Runs after the null check, so null fails with NullPointerException and "" fails with
      // IllegalArgumentException.
      Preconditions.checkArgument(StringUtil.notEmpty(databaseName), "A database name is required for PostgreSQL");
    }

    public String getDatabaseName()
    {
      return _databaseName;
    }
  }

  /**
   * The failover port is not range-checked, unlike the primary port, and the failover host must be
   * non-null even when failover is false.
   */
  public static class SQLServerConnectionSettings extends DbConnectionSettings
  {
    private String _databaseName;
    private String _instanceName;
    private boolean _failover;
    private String _failoverHost;
    private int _failoverPort;

    /**
     * @param hostname the name of the host
     * @param port the port number
     * @param instanceName the name of the instance connecting to.
     */
    public SQLServerConnectionSettings(final String hostname, final int port, final String instanceName,
        final String databaseName, final boolean failover, final String failoverHost, final int failoverPort)
    {
      super(hostname, port);
      _databaseName = Preconditions.checkNotNull(databaseName);
      _instanceName = Preconditions.checkNotNull(instanceName);
      _failover = failover;
      _failoverHost = Preconditions.checkNotNull(failoverHost);
      _failoverPort = failoverPort;
    }

    public String getDatabaseName()
    {
      return _databaseName;
    }

    /**
     * Bypasses the constructor's null check, so getDatabaseName can return null after this call;
     * returns this for chaining.
     */
    public SQLServerConnectionSettings setDatabaseName(String databaseName)
    {
      _databaseName = databaseName;
      return this;
    }

    public String getInstanceName()
    {
      return _instanceName;
    }

    public boolean getFailover()
    {
      return _failover;
    }

    public String getFailoverHost()
    {
      return _failoverHost;
    }

    public int getFailoverPort()
    {
      return _failoverPort;
    }

  }

  /**
   * Returns an appropriate instance of {@link DbConnectionSettings} based
   * on the {@link DbType} and connection information.
   *
   * @return an appropriate instance of {@link DbConnectionSettings} based
   *         on the {@link DbType} and connection information.
   */
  public static DbConnectionSettings createFor(final DbType type, final String hostname, final int port,
      final String instanceName, final String databaseName, final String instanceNameType, final String driverType,
      final String tnsName, final boolean failover, final String failoverHost, final int failoverPort)
  {
    // A null type throws NullPointerException here; matching is exact and case-sensitive, so
    // "Oracle" falls through to the exception.
    String typeName = type.getTypeName();
    if("oracle".equals(typeName))
    {
      // Arguments that do not apply to the chosen type are ignored, but the chosen constructor
      // still rejects nulls among its own arguments.
      return new OracleConnectionSettings(hostname, port, instanceNameType, instanceName, driverType, tnsName);
    }
    else if ("pgsql".equals(typeName))
    {
      return new PostgreSQLConnectionSettings(hostname, port, databaseName);
    }
    else if("mssql".equals(typeName))
    {
      return new SQLServerConnectionSettings(hostname, port, instanceName, databaseName, failover, failoverHost,
          failoverPort);
    }
    else
    {
      throw new IllegalArgumentException("Invalid database type specified: " + typeName);
    }
  }
}
