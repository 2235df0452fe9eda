/*
 * Routes messages sent through Blackboard's LogService and Log interfaces into the static XSSLog
 * facility. Every level-specific log method calls one of the two log methods. Those methods filter
 * by the shared _verbosity threshold and turn the Verbosity into an XSSLog type code with
 * getLogTypeFromVerbosity. SQL warnings from connections, statements and result sets are followed
 * along their chains, logged at WARNING and then cleared. The methods for defining logs and for
 * the service lifecycle either do nothing or throw.
 */
package com.bridelin.util;

import blackboard.base.InitializationException;
import blackboard.platform.BbServiceException;
import blackboard.platform.SingletonService;
import blackboard.platform.config.ConfigurationService;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.log.Log;
import blackboard.platform.log.LogService;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

public class XSSLogServiceAdapter implements LogService, SingletonService {

	/**
	 * Threshold read by both log methods and changed only by setVerbosityLevel; there is no
	 * synchronization around it.
	 */
	private Verbosity _verbosity = Verbosity.INFORMATION;

	@Override
	public void defineNewFileLog(String logName, String logFilePath,
			Verbosity verbosity, boolean copyToConsole)
			throws BbServiceException {
		// Always throws, whatever the arguments, so callers must get their log from getDefaultLog.
		throw new BbServiceException(
				"System log service does not support defining new logs.");
	}

	@Override
	public void defineNewFileLog(String logName, String logFilePath,
			Verbosity verbosity, BbLocale logLocale, boolean copyToConsole)
			throws BbServiceException {
		throw new BbServiceException(
				"System log service does not support defining new logs.");
	}

	@Override
	public Log getConfiguredLog(String logName) {
		// Returns null for every name, so callers must check the result before using it.
		return null;
	}

	@Override
	public Log getDefaultLog() {
		// The adapter is its own Log, so the default log writes to XSSLog.
		return this;
	}

	/**
	 * Does nothing, so getDefaultLog keeps returning this adapter.
	 */
	@Override
	public void setDefaultLog(Log log) {

	}

	@Override
	public Class<?> getServiceInterface() {
		return LogService.class;
	}

	@Override
	public void serviceInit(ConfigurationService config)
			throws InitializationException, BbServiceException {

	}

	@Override
	public void serviceShutdown() throws BbServiceException {

	}

	@Override
	public void serviceStartup() throws BbServiceException {

	}

	@Override
	public String getLogFileName() {
		return "XSSLog";
	}

	@Override
	public String getLogName() {
		return "XSSLog";
	}

	@Override
	public Verbosity getVerbosityLevel() {
		return _verbosity;
	}

	@Override
	public boolean isDebugEnabled() {
		// Asks XSSLog about code 38, the code getLogTypeFromVerbosity returns for DEBUG;
		// _verbosity is not consulted here.
		return XSSLog.isEnabled(38);
	}

	@Override
	public void log(String pMessage, Verbosity pVerbosity) {

		// Messages that fail the threshold are dropped before XSSLog is called.
		if (_verbosity.implies(pVerbosity)) {
			XSSLog.log(getLogTypeFromVerbosity(pVerbosity),
					"XSSLogServiceAdapter:94", pMessage);
		}
	}

	@Override
	public void log(String pMessage, Throwable pException, Verbosity pVerbosity) {

		if (_verbosity.implies(pVerbosity)) {
			// Same filtering and mapping as the message-only overload; the throwable is passed on
			// to XSSLog.
			XSSLog.logException(getLogTypeFromVerbosity(pVerbosity),
					"XSSLogServiceAdapter:99", pMessage, pException);
		}
	}

	@Override
	public void logAudit(String message) {
		log(message, LogService.Verbosity.AUDIT);
	}

	@Override
	public void logAudit(String message, Throwable exception) {
		log(message, exception, LogService.Verbosity.AUDIT);
	}

	@Override
	public void logDebug(String message) {
		log(message, LogService.Verbosity.DEBUG);
	}

	@Override
	public void logDebug(String message, Throwable exception) {
		log(message, exception, LogService.Verbosity.DEBUG);
	}

	@Override
	public void logError(String message) {
		log(message, LogService.Verbosity.ERROR);
	}

	@Override
	public void logError(String message, Throwable exception) {
		log(message, exception, LogService.Verbosity.ERROR);
	}

	@Override
	public void logFatal(String message) {
		log(message, LogService.Verbosity.FATAL);
	}

	@Override
	public void logFatal(String message, Throwable exception) {
		log(message, exception, LogService.Verbosity.FATAL);
	}

	@Override
	public void logInfo(String message) {
		log(message, LogService.Verbosity.INFORMATION);
	}

	@Override
	public void logInfo(String message, Throwable exception) {
		log(message, exception, LogService.Verbosity.INFORMATION);
	}

	@Override
	public void logSqlWarnings(ResultSet rset) throws SQLException {

		if (rset != null) {
			// Warnings are cleared only after they are logged, so a later call does not log the
			// same chain again.
			SQLWarning warning = rset.getWarnings();
			if (warning != null) {
				logSqlWarnings("WARNING from ResultSet", warning);
				rset.clearWarnings();
			}
		}
	}

	@Override
	public void logSqlWarnings(Connection conn) throws SQLException {

		if (conn != null) {
			SQLWarning warning = conn.getWarnings();
			if (warning != null) {
				logSqlWarnings("WARNING from Connection", warning);
				conn.clearWarnings();
			}
		}
	}

	@Override
	public void logSqlWarnings(Statement stmt) throws SQLException {

		if (stmt != null) {
			SQLWarning warning = stmt.getWarnings();
			if (warning != null) {
				logSqlWarnings("WARNING from Statement", warning);
				stmt.clearWarnings();
			}
		}
	}

	@Override
	public void logSqlWarnings(String msg, SQLWarning warning)
			throws SQLException {

		if (warning != null) {
			// Each linked warning is logged with the same msg and is passed as the throwable, so
			// every warning in the chain appears.
			do {
				this.log(msg, warning, LogService.Verbosity.WARNING);
				warning = warning.getNextWarning();
			} while (warning != null);
		}
	}

	@Override
	public void logSqlWarnings(Connection conn, Statement stmt, ResultSet rset)
			throws SQLException {
		// Checks the connection, then the statement, then the result set; a null argument is
		// skipped by its overload.
		logSqlWarnings(conn);
		logSqlWarnings(stmt);
		logSqlWarnings(rset);
	}

	@Override
	public void logWarning(String message) {
		log(message, LogService.Verbosity.WARNING);
	}

	@Override
	public void logWarning(String message, Throwable exception) {
		log(message, exception, LogService.Verbosity.WARNING);
	}

	@Override
	public void setVerbosityLevel(Verbosity pVerbosity) {
		// pVerbosity must not be null, because both log methods call implies on it.
		_verbosity = pVerbosity;
	}

	// maps a verbosity onto the XSSLog log type code
	protected int getLogTypeFromVerbosity(Verbosity pVerbosity) {

		// FATAL, AUDIT and ERROR map to 0, and WARNING and INFORMATION map to 1. DEBUG and any
		// other level fall through to 38. For example, logAudit produces type 0.
		if (Verbosity.FATAL.equals(pVerbosity)
				|| Verbosity.AUDIT.equals(pVerbosity)
				|| Verbosity.ERROR.equals(pVerbosity)) {
			return 0;
		} else if (Verbosity.WARNING.equals(pVerbosity)
				|| Verbosity.INFORMATION.equals(pVerbosity)) {
			return 1;
		} else {
			return 38;
		}
	}

	static {
		// Runs once when the class loads and registers this class's id string with
		// ClassVersionCache.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/util/XSSLogServiceAdapter.java#1 $");
	}

}
