package blackboard.platform.log.impl;

import blackboard.platform.log.Log;
import blackboard.platform.log.LogService.Verbosity;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * Common Log behaviour: filters by the verbosity threshold and hands each message that passes to
 * {@link #doLogMessage(String, Throwable, Verbosity)}.
 */
public abstract class BaseLogger implements Log
{
  private String _logName;
  private Verbosity _verbosity;

  protected BaseLogger(String logName, Verbosity verbosity)
  {
    _logName = logName;
    // A null threshold becomes DEFAULT, so the implies calls below have a receiver.
    _verbosity = (verbosity == null) ? Verbosity.DEFAULT : verbosity;
  }

  /** Writes a message that has passed the verbosity filter; t may be null. */
  protected abstract void doLogMessage(String message, Throwable t, Verbosity verbosity);

  protected void doLogMessage(String message, Verbosity verbosity)
  {
    doLogMessage(message, null, verbosity);
  }

  /**
   * Returns the log name; this class keeps no separate file name.
   */
  public String getLogFileName()
  {
    return _logName;
  }

  public String getLogName()
  {
    return _logName;
  }

  protected void setLogName(String logName)
  {
    _logName = logName;
  }

  public Verbosity getVerbosityLevel()
  {
    return _verbosity;
  }

  public void setVerbosityLevel(Verbosity pVerbosity)
  {
    _verbosity = pVerbosity;
  }

  public boolean isDebugEnabled()
  {
    // True only for a DEBUG threshold, since DEBUG is the most verbose level.
    return _verbosity.implies(Verbosity.DEBUG);
  }

  public void log(String pMessage, Verbosity pVerbosity)
  {
    // Filtering happens here, so doLogMessage only ever receives messages that pass the threshold.
    if (_verbosity.implies(pVerbosity))
    {
      doLogMessage(pMessage, pVerbosity);
    }
  }

  public void log(String pMessage, Throwable pException, Verbosity pVerbosity)
  {
    if (_verbosity.implies(pVerbosity))
    {
      doLogMessage(pMessage, pException, pVerbosity);
    }
  }

  public void logAudit(String message)
  {
    log(message, Verbosity.AUDIT);
  }

  public void logAudit(String message, Throwable exception)
  {
    log(message, exception, Verbosity.AUDIT);
  }

  public void logDebug(String message)
  {
    log(message, Verbosity.DEBUG);
  }

  public void logDebug(String message, Throwable exception)
  {
    log(message, exception, Verbosity.DEBUG);
  }

  public void logError(String message)
  {
    log(message, Verbosity.ERROR);
  }

  public void logError(String message, Throwable exception)
  {
    log(message, exception, Verbosity.ERROR);
  }

  public void logFatal(String message)
  {
    log(message, Verbosity.FATAL);
  }

  public void logFatal(String message, Throwable exception)
  {
    log(message, exception, Verbosity.FATAL);
  }

  public void logInfo(String message)
  {
    log(message, Verbosity.INFORMATION);
  }

  public void logInfo(String message, Throwable exception)
  {
    log(message, exception, Verbosity.INFORMATION);
  }

  public void logWarning(String message)
  {
    log(message, Verbosity.WARNING);
  }

  public void logWarning(String message, Throwable exception)
  {
    log(message, exception, Verbosity.WARNING);
  }

  public void logSqlWarnings(ResultSet rset) throws SQLException
  {
    if (rset != null)
    {
      logSqlWarnings("WARNING from ResultSet", rset.getWarnings());
      // Cleared after logging so the same warnings are not reported again on a later call.
      rset.clearWarnings();
    }
  }

  public void logSqlWarnings(Connection conn) throws SQLException
  {
    if (conn != null)
    {
      logSqlWarnings("WARNING from Connection", conn.getWarnings());
      conn.clearWarnings();
    }
  }

  public void logSqlWarnings(Statement stmt) throws SQLException
  {
    if (stmt != null)
    {
      logSqlWarnings("WARNING from Statement", stmt.getWarnings());
      stmt.clearWarnings();
    }
  }

  public void logSqlWarnings(String msg, SQLWarning warning) throws SQLException
  {
    // Follows the chain; each warning is logged on its own with the same message.
    for (SQLWarning w = warning; w != null; w = w.getNextWarning())
    {
      // Goes through log, so nothing is written when the threshold is below WARNING, e.g. ERROR.
      log(msg, w, Verbosity.WARNING);
    }
  }

  public void logSqlWarnings(Connection conn, Statement stmt, ResultSet rset) throws SQLException
  {
    // Each call ignores a null argument, so any of the three may be null.
    logSqlWarnings(conn);
    logSqlWarnings(stmt);
    logSqlWarnings(rset);
  }
}
