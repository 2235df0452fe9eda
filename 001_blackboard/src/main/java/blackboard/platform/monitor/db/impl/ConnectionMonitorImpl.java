package blackboard.platform.monitor.db.impl;

import blackboard.platform.monitor.db.ConnectionMonitor;
import blackboard.platform.monitor.db.ConnectionMonitorServiceFactory;
import blackboard.platform.monitor.db.SQLExecutionEvent;
import blackboard.platform.monitor.db.SQLExecutionListener;
import blackboard.platform.monitor.impl.AbstractMonitor;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Monitor of one database connection pool; registers itself with the connection monitor service
 * when made.
 */
public class ConnectionMonitorImpl extends AbstractMonitor<SQLExecutionEvent, SQLExecutionListener> implements ConnectionMonitor
{
  /**
   * Atomic because pool threads check connections out and in at the same time. It starts at the
   * count given to the constructor.
   */
  private final AtomicInteger _connectionUsage;
  private final int _minPoolSize;
  private final int _maxPoolSize;
  private final String _databaseHost;
  private final String _databaseInstance;
  private final String _databaseName;
  private final String _databaseUser;

  /**
   * The new monitor adds itself to the shared service as its last step. It stays listed, and
   * findable by database name, until close is called.
   */
  public ConnectionMonitorImpl( int connectionUsage, int minPoolSize, int maxPoolSize, String databaseHost,
                                String databaseInstance, String databaseName, String databaseUser )
  {
    _connectionUsage = new AtomicInteger( connectionUsage );
    _minPoolSize = minPoolSize;
    _maxPoolSize = maxPoolSize;
    _databaseHost = databaseHost;
    _databaseInstance = databaseInstance;
    _databaseName = databaseName;
    _databaseUser = databaseUser;
    ( (ConnectionMonitorServiceImpl) ConnectionMonitorServiceFactory.getInstance() ).addMonitor( this );
  }

  /**
   * Counts a connection checked out of the pool.
   */
  public void connectionCheckedOut()
  {
    _connectionUsage.incrementAndGet();
  }

  /**
   * Counts a connection given back to the pool.
   */
  public void connectionCheckedIn()
  {
    // Not clamped: each check-in must pair with a check-out, or the count drifts, even below zero.
    _connectionUsage.decrementAndGet();
  }

  /**
   * Tells the listeners that a statement ran (<code>error</code> null) or failed.
   */
  public void sqlExecuted( String sql, long elapsedTime, Throwable error )
  {
    // No event is built when nobody listens.
    if ( isMonitoring() )
    {
      getMonitorSupport().fireEvent( new SQLExecutionEvent( this, sql, elapsedTime, error ) );
    }
  }

  @Override
  public void fireEvent( SQLExecutionEvent event, SQLExecutionListener listener )
  {
    // A non-null error routes the event to sqlErrorOccurred, never to sqlExecuted.
    if ( event.getError() != null )
    {
      listener.sqlErrorOccurred( event );
    }
    else
    {
      listener.sqlExecuted( event );
    }
  }

  @Override
  public void close()
  {
    // Listeners are dropped before the monitor leaves the service's set.
    super.close();
    ( (ConnectionMonitorServiceImpl) ConnectionMonitorServiceFactory.getInstance() ).removeMonitor( this );
  }

  public int getConnectionUsage()
  {
    return _connectionUsage.get();
  }

  public int getMinPoolSize()
  {
    return _minPoolSize;
  }

  public int getMaxPoolSize()
  {
    return _maxPoolSize;
  }

  public String getDatabaseHost()
  {
    return _databaseHost;
  }

  public String getDatabaseInstance()
  {
    return _databaseInstance;
  }

  public String getDatabaseName()
  {
    return _databaseName;
  }

  public String getDatabaseUser()
  {
    return _databaseUser;
  }
}
