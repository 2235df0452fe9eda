/*
 * Declares the operations of a named log: callers read its file and log names, read or change its
 * LogService.Verbosity threshold, and record messages at an explicit level or through one method
 * per level, each with an optional Throwable. The logSqlWarnings overloads accept JDBC objects or
 * an SQLWarning and declare SQLException.
 */
package blackboard.platform.log;

import blackboard.platform.api.PublicAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

/**
 * A named log that records messages at or above its verbosity threshold.
 */
@PublicAPI
public interface Log
{
  String getLogFileName();

  String getLogName();

  LogService.Verbosity getVerbosityLevel();

  void setVerbosityLevel(LogService.Verbosity pVerbosity);

  boolean isDebugEnabled();

  /**
   * The level is passed in rather than implied by the method name, so a caller can pick it at run
   * time.
   */
  void log(String pMessage, LogService.Verbosity pVerbosity);

  void log(String pMessage, Throwable pException, LogService.Verbosity pVerbosity);

  void logAudit(String message);

  void logAudit(String message, Throwable exception);

  void logDebug(String message);

  void logDebug(String message, Throwable exception);

  void logError(String message);

  void logError(String message, Throwable exception);

  void logFatal(String message);

  void logFatal(String message, Throwable exception);

  void logInfo(String message);

  void logInfo(String message, Throwable exception);

  void logWarning(String message);

  void logWarning(String message, Throwable exception);

  void logSqlWarnings(ResultSet rset) throws SQLException;

  void logSqlWarnings(Connection conn) throws SQLException;

  void logSqlWarnings(Statement stmt) throws SQLException;

  void logSqlWarnings(String msg, SQLWarning warning) throws SQLException;

  /**
   * Takes all three JDBC handles in one call; callers must still handle the declared SQLException.
   */
  void logSqlWarnings(Connection conn, Statement stmt, ResultSet rset) throws SQLException;
}
