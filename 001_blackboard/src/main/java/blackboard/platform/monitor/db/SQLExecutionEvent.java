package blackboard.platform.monitor.db;

import blackboard.platform.monitor.MonitorEvent;

/**
 * An SQL statement executed on a monitored database, or the error it ended with.
 */
public class SQLExecutionEvent extends MonitorEvent<ConnectionMonitor>
{
  private static final long serialVersionUID = 1L;

  private final String _sql;
  private final long _elapsedTime;
  /**
   * Whether this is null decides which listener method receives the event.
   */
  private final Throwable _error;

  /**
   * @param sql the statement
   * @param elapsedTime how long it ran, in milliseconds
   * @param error the error it ended with, null when it succeeded
   */
  public SQLExecutionEvent( ConnectionMonitor monitor, String sql, long elapsedTime, Throwable error )
  {
    super( monitor );
    _sql = sql;
    _elapsedTime = elapsedTime;
    _error = error;
  }

  public String getSQL()
  {
    return _sql;
  }

  public long getElapsedTime()
  {
    return _elapsedTime;
  }

  public Throwable getError()
  {
    return _error;
  }

  /**
   * Read from the monitor on each call rather than stored in the event, so these report the
   * monitor's current values.
   */
  public String getDatabaseInstance()
  {
    return getMonitor().getDatabaseInstance();
  }

  public String getDatabaseUser()
  {
    return getMonitor().getDatabaseUser();
  }
}
