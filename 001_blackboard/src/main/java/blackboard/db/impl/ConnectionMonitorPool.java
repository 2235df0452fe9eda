package blackboard.db.impl;

import blackboard.base.InitializationException;
import blackboard.db.ConnectionNotAvailableException;
import blackboard.db.ConnectionPoolImpl;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogServiceFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Monitors connections to ensure that they aren't being held for an "undue" amount
 * of time.  If a connection is held for longer than the configured maximum time we will
 * consider it a potential connection leak and write that into the log.
 *
 */
public class ConnectionMonitorPool
extends DelegatingConnectionPool
{
  /**
   * Default maximum length of time a connection can be held open before a warning is logged
   */
  public static final long DEFAULT_MAX_CONNECTION_TIME = 300000;
  
	private final long _maxConnectionTime;
  private final Map<ConnectionMonitorPool.ConnectionKey, ConnectionMonitorPool.ConnectionInfo> _map =
    new ConcurrentHashMap<ConnectionMonitorPool.ConnectionKey, ConnectionMonitorPool.ConnectionInfo>();

	private final Log _log;
  private Thread _monitorThread;

  public ConnectionMonitorPool(ConnectionPoolImpl pool, long maxConnectionTime)
  {
    super(pool);
   // maxConnectionTime is in milliseconds; DEFAULT_MAX_CONNECTION_TIME of 300000 is five minutes.
   _maxConnectionTime = maxConnectionTime;
    _log = LogServiceFactory.getInstance();
  }

  public void init()
  throws InitializationException
  {
    super.init();
    _monitorThread = new Thread(new ConnectionMonitorPool.Monitor(), "Connection Monitor");
    // Daemon so the monitor never keeps the JVM alive on shutdown.
    _monitorThread.setDaemon(true);
    _monitorThread.start();
  }

  public Connection getConnection()
  throws ConnectionNotAvailableException
  {
    Connection con = super.getConnection();
    // Tracking starts after the delegate succeeds; a failed acquisition leaves no entry.
    _map.put(new ConnectionKey(con), new ConnectionInfo());
    return con;
  }

  public void releaseConnection(Connection con)
  {
    super.releaseConnection(con);
    // The entry is removed only after the delegate release returns; if that throws, the connection
    // keeps being reported.
    _map.remove(new ConnectionKey(con));
  }

	private boolean _closed = false;
  public void close()
  {
    super.close();
    // The monitor notices this flag only after its current one-minute sleep ends.
    _closed = true;
  }

  /**
   * Map key that compares connections by identity.
   */
  private static class ConnectionKey
  {
    private final Connection _connection;
    public ConnectionKey(Connection connection) { _connection = connection; }
    public boolean equals(Object o)
    {
      return o instanceof ConnectionMonitorPool.ConnectionKey && ((ConnectionMonitorPool.ConnectionKey)o)._connection == _connection;
    }
    public int hashCode()
    {
      // Identity hashing matches the identity equals, so connections whose own equals differs are
      // still tracked separately.
      return System.identityHashCode(_connection);
    }
  }

  /**
   * Stores data about an individual connection.
   */
  private static class ConnectionInfo
  {
    private final long _timeAcquired;
    private final Exception _stackTrace;
    public ConnectionInfo()
    {
      _timeAcquired = System.currentTimeMillis();
      // Captures the acquiring caller's stack so a leak report shows where the connection was
      // taken.
      _stackTrace = new Exception();
      _stackTrace.fillInStackTrace();
    }
    public Throwable getStackTrace() { return _stackTrace; }
    public long getTimeAcquired() { return _timeAcquired; }
  }

  /**
   * Worker thread that looks for and logs warnings.
   */
  private class Monitor
  implements Runnable
  {
    private static final int ONE_MIN = (1000*60);

    public void run()
    {
      while (!_closed)
      {
        try
        {
          // Checks run once a minute, so a leak is reported between 0 and 60 s after passing the
          // limit.
          Thread.sleep(ONE_MIN);

          Collection<ConnectionMonitorPool.ConnectionInfo> info = null;
          // A snapshot copy lets the scan run while other threads add or remove entries.
          info = new ArrayList<ConnectionMonitorPool.ConnectionInfo>(_map.values());

          long now = System.currentTimeMillis();

          for (ConnectionMonitorPool.ConnectionInfo ci : info)
          {
            long timeHeld = now - ci.getTimeAcquired();
            // A held connection is logged again on every pass until it is released.
            if (timeHeld > _maxConnectionTime)
            {
              String msg = "A connection has been held for longer than %d ms (%d ms).";
              _log.logError(String.format(msg, _maxConnectionTime, timeHeld), ci.getStackTrace());
            }
          }
        }
        catch (InterruptedException err)
        {
          // Interruption only logs; the loop continues until the pool is closed.
          _log.logDebug(err.getMessage(), err);
        }
      }
    }
  }
}
