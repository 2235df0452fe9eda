/*
 * Wraps a driver PreparedStatement and forwards each JDBC call to m_stmt. Every parameter setter
 * also records the bound value in m_params, so a failing call can be rethrown as
 * SqlExceptionWithParameters carrying both the SQL and its parameters. Single-statement executions
 * share a fixed order: optional trace logging, flagging the owning JDBCConnection, registration
 * with QueryTimeoutThread on the execute and query paths, startNewQuery, dispatch to
 * DeadlockLogger, SqlTopQueriesTracker or the driver, and sqlStatementCleanup in a finally block,
 * which reports timing to the connection's sql agent and clears m_params. The variants that take a
 * SQL string first re-key this object in the connection's m_preparedStatements cache, and close
 * either returns it to that cache or closes the driver statement. Subclasses supply the
 * database-specific result set wrapper, and optional debug tracking keeps the creation stack trace
 * and a static table of open cursors.
 */
package com.bridelin.common.dbConnect;

import com.bridelin.common.InternalException;
import com.bridelin.common.SqlExceptionWithParameters;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.taskmanager.SqlQueryDetailedData;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.trackers.SqlTopQueriesTracker;
import com.bridelin.workflow.util.DeadlockLogger;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract because wrapWithDatabaseSpecificResultSet has no shared implementation;
 * internalGetResultSet and internalExecuteQuery() have defaults here that subclasses may override.
 */
public abstract class JDBCPreparedStatement implements PreparedStatement
{

	public String m_sXSSLog;

	/**
	 * Returns the raw driver statement, so calls made on it skip parameter recording, timeout
	 * registration and the connection flags set by this wrapper.
	 */
	public PreparedStatement getPreparedStatement()
	{
		return m_stmt;
	}

	/**
	 * The statement is not executed here; m_sql is the cache key used by close and by the
	 * re-keying in the SQL-string variants. The random open-cursor key identifies this instance in
	 * the static m_openCursors table.
	 */
	public JDBCPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon)
	{
		m_stmt = p_stmt;
		m_sql = p_sql;
		m_dbcon = p_dbcon;
		m_openCursorKey = Integer.valueOf(ServletUtil.getRandom());

		// The stack trace is captured only when tracking is enabled, with one frame per line, and
		// is later printed by internalFinalize if the statement was never closed. With tracking
		// off, m_stackTrace stays empty and internalFinalize logs nothing.
		if (m_preparedStatementTrackingEnabled)
		{
			StackTraceElement[] l_stackTraceElements = Thread.currentThread().getStackTrace();

			if (l_stackTraceElements != null && l_stackTraceElements.length > 0)
			{

				StringWriter l_stringWriter = new StringWriter();
				PrintWriter l_printWriter = new PrintWriter(l_stringWriter);

				for (StackTraceElement l_stackTraceElement : l_stackTraceElements)
				{
					l_printWriter.println(l_stackTraceElement);
				}

				m_stackTrace = l_stringWriter.toString();
			}
		}
	}



	///////////////////////////////////////////////////////////////////////////
	//////////////  Begin Implementation of PreparedStatement  ////////////////
	///////////////////////////////////////////////////////////////////////////

	public ResultSet executeQuery(String sql) throws SQLException
	{
		// Runs the given text through internalExecuteQuery(String), which re-keys the cache and
		// times the query, then hands the raw result to the subclass wrapper.
		return wrapWithDatabaseSpecificResultSet(m_dbcon, internalExecuteQuery(sql));
	}

	public int executeUpdate(String sql) throws SQLException
	{
		try
		{
			// The cached entry moves from the old SQL key to the new one, so that close later
			// returns this object under the text it actually ran. The connection's
			// InternalException is converted because the JDBC signature only allows SQLException.
			m_dbcon.m_preparedStatements.remove(m_sql);
			m_dbcon.m_preparedStatements.add(sql, this);
			// An update always flags both commit and dirtiness, whatever the statement contains,
			// unlike execute, which decides dirtiness through checkIfUsedForUpdate.
			m_dbcon.setNeedToCommit(true);
			m_dbcon.markAsDirty();
		}
		catch (InternalException l_sse)
		{
			throw new SQLException(l_sse.toString());
		}
		m_sql = sql;



		if (XSSLog.m_bSqlReqTrace)
		{
			XSSLog.log(32, "JDBCPreparedStatement:94", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
			XSSLog.log(32, "JDBCPreparedStatement:95", m_params.toString());
		}
		try
		{
			// startNewQuery must run before dispatch so that the start time and the -1 row count
			// exist when sqlStatementCleanup reads them. Deadlock debugging takes precedence over
			// top-query tracking, and only one of the three paths runs. The assignment to
			// m_lastUpdatedRows happens before finally, so cleanup sees the real row count on
			// success and -1 on failure. This path registers nothing with QueryTimeoutThread.
			startNewQuery();
			if(DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING)
				return m_lastUpdatedRows =DeadlockLogger.executeUpdate(m_stmt, m_dbcon, m_sql, m_params.toString(), sql);
			else if(SqlTopQueriesTracker.ALLOW_SQL_TRACKING)
				return m_lastUpdatedRows = SqlTopQueriesTracker.getInstance().executeUpdate(m_stmt, m_sql, m_params.toString(), sql);
			else
				return m_lastUpdatedRows = m_stmt.executeUpdate(sql);
		}
		catch (SQLException l_e)
		{
			// augment exception with sql and parameter info
			SQLException l_ex = new SqlExceptionWithParameters(l_e, getSql(), getParamsAsString());
			throw l_ex;
		}
		finally
		{
			// The catch block runs before this finally, so getParamsAsString still sees the
			// recorded parameters when building the exception; cleanup then clears them.
			sqlStatementCleanup();
		}
	}

	public void close() throws SQLException
	{
		// The flag and the cleared map are reset even when the driver statement stays open for
		// reuse. startNewQuery sets the flag back to false when a cached instance runs again.
		m_isStatementClosed = true;
		m_params.clear();
		// With the connection's statement cache enabled, this object is put back into
		// m_preparedStatements under its current m_sql and the driver statement is left open.
		// Otherwise the driver statement is closed.
		if (m_dbcon.isBridelinStatementCacheEnabled())
		{
			try
			{
				m_dbcon.m_preparedStatements.add(m_sql, this);
			}
			catch (InternalException l_sse)
			{
				throw new SQLException(l_sse.toString());
			}
		}
		else
		{
			m_stmt.close();
		}
		// Runs in both branches but has an effect only when open-cursor tracing is on; an
		// InternalException from the cache skips it.
		removeFromOpenCursors();
	}

	public int getMaxFieldSize() throws SQLException
	{
		return m_stmt.getMaxFieldSize();
	}

	public void setMaxFieldSize(int max) throws SQLException
	{
		m_stmt.setMaxFieldSize(max);
	}

	public int getMaxRows() throws SQLException
	{
		return m_stmt.getMaxRows();
	}

	public void setMaxRows(int max) throws SQLException
	{
		m_stmt.setMaxRows(max);
	}

	public void setEscapeProcessing(boolean enable) throws SQLException
	{
		m_stmt.setEscapeProcessing(enable);
	}

	public int getQueryTimeout() throws SQLException
	{
		return m_stmt.getQueryTimeout();
	}

	public void setQueryTimeout(int seconds) throws SQLException
	{
		m_stmt.setQueryTimeout(seconds);
	}

	public void cancel() throws SQLException
	{
		// The m_isStatementClosed check keeps cancel from reaching a statement that close has
		// released to the cache or closed.
		if (!m_isStatementClosed)
		{
			m_stmt.cancel();
		}
	}

	public SQLWarning getWarnings() throws SQLException
	{
		return m_stmt.getWarnings();
	}

	public void clearWarnings() throws SQLException
	{
		m_stmt.clearWarnings();
	}

	public void setCursorName(String name) throws SQLException
	{
		m_stmt.setCursorName(name);
	}

	public boolean execute(String sql) throws SQLException
	{
		try
		{
			m_dbcon.m_preparedStatements.remove(m_sql);
			m_dbcon.m_preparedStatements.add(sql, this);
			// Only the commit flag is set here; markAsDirty is left to checkIfUsedForUpdate after
			// the driver reports whether a result set was produced.
			m_dbcon.setNeedToCommit(true);
		}
		catch (InternalException l_sse)
		{
			throw new SQLException(l_sse.toString());
		}
		m_sql = sql;


		if (XSSLog.m_bSqlReqTrace)
		{
			XSSLog.log(32, "JDBCPreparedStatement:169", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
			XSSLog.log(32, "JDBCPreparedStatement:170", m_params.toString());
		}

		// The returned id pairs this registration with the sqlFinished call in finally, which runs
		// on success and on failure. The select-query timeout from the connection is used even for
		// a general execute.
		int l_id = QueryTimeoutThread.getInstance().startSql(m_sql, m_params.toString(), m_dbcon.getTimeoutForSelectQueries(), this);
		try
		{
			startNewQuery();
			// The boolean from the driver, or from the logging wrapper, is returned unchanged;
			// checkIfUsedForUpdate only adds the side effect of marking the connection dirty. The
			// SQL text is passed as the last argument here, while the parameterless execute passes
			// null.
			if(DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING)
				return checkIfUsedForUpdate(DeadlockLogger.execute(m_stmt, m_dbcon, m_sql, m_params.toString(), sql), m_sql);
			if(SqlTopQueriesTracker.ALLOW_SQL_TRACKING)
				return checkIfUsedForUpdate(SqlTopQueriesTracker.getInstance().execute(m_stmt, m_sql, m_params.toString(), sql), m_sql);
			else
				return checkIfUsedForUpdate(m_stmt.execute(sql), m_sql);

		}
		catch (SQLException l_e)
		{
			// augment exception with sql and parameter info
			SQLException l_ex = new SqlExceptionWithParameters(l_e, getSql(), getParamsAsString());
			throw l_ex;
		}
		finally
		{
			sqlStatementCleanup();
			// Deregistration comes after cleanup and is still reached if cleanup completes
			// normally; the same id from startSql must be used.
			QueryTimeoutThread.getInstance().sqlFinished(l_id);
		}
	}

	public ResultSet getResultSet() throws SQLException
	{
		// Fetches the pending result of an earlier execute through the overridable
		// internalGetResultSet and wraps it for the specific database.
		return wrapWithDatabaseSpecificResultSet(m_dbcon, internalGetResultSet());
	}

	public int getUpdateCount() throws SQLException
	{
		return m_stmt.getUpdateCount();
	}

	public boolean getMoreResults() throws SQLException
	{
		return m_stmt.getMoreResults();
	}

	public void setFetchDirection(int direction) throws SQLException
	{
		m_stmt.setFetchDirection(direction);
	}

	public int getFetchDirection() throws SQLException
	{
		return m_stmt.getFetchDirection();
	}

	public void setFetchSize(int rows) throws SQLException
	{
		m_stmt.setFetchSize(rows);
	}

	public int getFetchSize() throws SQLException
	{
		return m_stmt.getFetchSize();
	}

	public int getResultSetConcurrency() throws SQLException
	{
		return m_stmt.getResultSetConcurrency();
	}

	public int getResultSetType() throws SQLException
	{
		return m_stmt.getResultSetType();
	}

	public void addBatch(String sql) throws SQLException
	{
		if (XSSLog.m_bSqlReqTrace)
			XSSLog.log(32, "JDBCPreparedStatement:204", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - (addBatch) " + sql);
		m_stmt.addBatch(sql);
	}

	public void clearBatch() throws SQLException
	{
		if (XSSLog.m_bSqlReqTrace)
			XSSLog.log(32, "JDBCPreparedStatement:209", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - (clearBatch)");
		m_stmt.clearBatch();
	}

	public int[] executeBatch() throws SQLException
	{
		if (XSSLog.m_bSqlReqTrace)
			XSSLog.log(32, "JDBCPreparedStatement:216", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - (executeBatch)");
		// Both flags are set before the driver call, so they stay set even if the batch throws.
		// The batch skips startNewQuery, timeout registration and sqlStatementCleanup, so recorded
		// parameters are not cleared here.
		m_dbcon.setNeedToCommit(true);
		m_dbcon.markAsDirty();
		try
		{
			return m_stmt.executeBatch();
		}
		catch (SQLException l_e)
		{
			// augment exception with sql and parameter info
			SQLException l_ex = new SqlExceptionWithParameters(l_e, getSql(), getParamsAsString());
			throw l_ex;
		}
	}

	public Connection getConnection() throws SQLException
	{
		return m_stmt.getConnection();
	}

	public ResultSet executeQuery() throws SQLException
	{
		// The parameterised counterpart of executeQuery(String): m_sql is not changed and the
		// cache is not re-keyed.
		return wrapWithDatabaseSpecificResultSet(m_dbcon, internalExecuteQuery());
	}

	public int executeUpdate() throws SQLException
	{
		if (XSSLog.m_bSqlReqTrace)
		{
			XSSLog.log(32, "JDBCPreparedStatement:230", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
			XSSLog.log(32, "JDBCPreparedStatement:231", m_params.toString());
		}
		// Flags are set before execution, so a failed update still leaves the connection marked as
		// needing commit and dirty.
		m_dbcon.setNeedToCommit(true);
		m_dbcon.markAsDirty();
		try
		{
			startNewQuery();
			// Null as the last argument tells the logging wrappers that the prepared text in m_sql
			// is run with its bound parameters rather than a new SQL string.
			if(DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING)
				return m_lastUpdatedRows =DeadlockLogger.executeUpdate(m_stmt, m_dbcon, m_sql, m_params.toString(), null);
			else if(SqlTopQueriesTracker.ALLOW_SQL_TRACKING)
				return m_lastUpdatedRows =SqlTopQueriesTracker.getInstance().executeUpdate(m_stmt, m_sql, m_params.toString(),null);
			else
				return m_lastUpdatedRows =m_stmt.executeUpdate();
		}
		catch (SQLException l_e)
		{
			// augment exception with sql and parameter info
			SQLException l_ex = new SqlExceptionWithParameters(l_e, getSql(), getParamsAsString());
			throw l_ex;
		}
		finally
		{
			sqlStatementCleanup();
		}
	}

	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		// The SQL type code becomes part of the key, so setNull(2, sqlType) records the key "02
		// (null-" + sqlType + ")" with a null value.
		storeParam("null-" + sqlType, parameterIndex, null);
		m_stmt.setNull(parameterIndex, sqlType);
	}

	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		storeParam("boolean", parameterIndex, Boolean.valueOf(x));
		m_stmt.setBoolean(parameterIndex, x);
	}

	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		storeParam("byte", parameterIndex, Byte.valueOf(x));
		m_stmt.setByte(parameterIndex, x);
	}

	public void setShort(int parameterIndex, short x) throws SQLException
	{
		storeParam("short", parameterIndex, Short.valueOf(x));
		m_stmt.setShort(parameterIndex, x);
	}

	public void setInt(int parameterIndex, int x) throws SQLException
	{
		storeParam("int", parameterIndex, Integer.valueOf(x));
		m_stmt.setInt(parameterIndex, x);
	}

	public void setLong(int parameterIndex, long x) throws SQLException
	{
		storeParam("long", parameterIndex, Long.valueOf(x));
		m_stmt.setLong(parameterIndex, x);
	}

	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		storeParam("float", parameterIndex, new Float(x));
		m_stmt.setFloat(parameterIndex, x);
	}

	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		storeParam("double", parameterIndex, new Double(x));
		m_stmt.setDouble(parameterIndex, x);
	}

	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
	{
		storeParam("BigDecimal", parameterIndex, x);
		m_stmt.setBigDecimal(parameterIndex, x);
	}

	public void setString(int parameterIndex, String x) throws SQLException
	{
		storeParam("String", parameterIndex, x);
		m_stmt.setString(parameterIndex, x);
	}

	public void setUTF8String(int parameterIndex, String x) throws SQLException
	{
		storeParam("String-UTF8", parameterIndex, x);
		// Binds through the same driver setString; only the recorded type tag differs, so logs
		// show "String-UTF8" for these parameters.
		m_stmt.setString(parameterIndex, x);
	}

	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		// A fixed placeholder is recorded instead of the byte array, so the key reads
		// "(byte[]{13})" because storeParam counts the placeholder string's length.
		storeParam("byte[]", parameterIndex, "[BINARY DATA]");
		m_stmt.setBytes(parameterIndex, x);
	}

	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		storeParam("Date", parameterIndex, x);
		m_stmt.setDate(parameterIndex, x);
	}

	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		storeParam("Time", parameterIndex, x);
		m_stmt.setTime(parameterIndex, x);
	}

	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		storeParam("Timestamp", parameterIndex, x);
		m_stmt.setTimestamp(parameterIndex, x);
	}

	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		// The stream object itself is recorded, so the parameter dump shows the stream's toString
		// rather than its content; the stream is not read here.
		storeParam("InputStream-Ascii", parameterIndex, x);
		m_stmt.setAsciiStream(parameterIndex, x, length);
	}

	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		throw new SQLException("Method Not Implemented");
	}

	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		storeParam("InputStream-Binary", parameterIndex, x);
		m_stmt.setBinaryStream(parameterIndex, x, length);
	}

	public void clearParameters() throws SQLException
	{
		// Only the driver parameters are cleared; entries in m_params remain until
		// sqlStatementCleanup after the next execution or until close.
		m_stmt.clearParameters();
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException
	{
		// The key combines the target type, scale and runtime class, for example setObject(3, "x",
		// type, 2) records "03 (Object-" + type + "(2)-java.lang.String{1})". A null value records
		// the class as "null".
		storeParam("Object-" + targetSqlType + "(" + scale + ")" + "-" + (x == null ? "null" : x.getClass().getName()), parameterIndex, x);
		m_stmt.setObject(parameterIndex, x, targetSqlType, scale);
	}

	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
	{
		storeParam("Object-" + targetSqlType + "-" + (x == null ? "null" : x.getClass().getName()), parameterIndex, x);
		m_stmt.setObject(parameterIndex, x, targetSqlType);
	}

	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		storeParam("Object-" + (x == null ? "null" : x.getClass().getName()), parameterIndex, x);
		m_stmt.setObject(parameterIndex, x);
	}

	public boolean execute() throws SQLException
	{
		if (XSSLog.m_bSqlReqTrace)
		{
			XSSLog.log(32, "JDBCPreparedStatement:370", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
			XSSLog.log(32, "JDBCPreparedStatement:371", m_params.toString());
		}
		// The same flow as execute(String) without re-keying: commit is flagged up front, and
		// dirtiness is decided after execution from m_sql.
		m_dbcon.setNeedToCommit(true);
		int l_id = QueryTimeoutThread.getInstance().startSql(m_sql, m_params.toString(), m_dbcon.getTimeoutForSelectQueries(), this);
		try
		{
			startNewQuery();
			if(DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING)
				return checkIfUsedForUpdate(DeadlockLogger.execute(m_stmt, m_dbcon, m_sql, m_params.toString(), null), m_sql);
			if(SqlTopQueriesTracker.ALLOW_SQL_TRACKING)
				return checkIfUsedForUpdate(SqlTopQueriesTracker.getInstance().execute(m_stmt, m_sql, m_params.toString(), null), m_sql);
			else
				return checkIfUsedForUpdate(m_stmt.execute(), m_sql);
		}
		catch (SQLException l_e)
		{
			// augment exception with sql and parameter info
			SQLException l_ex = new SqlExceptionWithParameters(l_e, getSql(), getParamsAsString());
			throw l_ex;
		}
		finally
		{
			sqlStatementCleanup();
			QueryTimeoutThread.getInstance().sqlFinished(l_id);
		}
	}

	public void addBatch() throws SQLException
	{
		if (XSSLog.m_bSqlReqTrace)
		{
			XSSLog.log(32, "JDBCPreparedStatement:413", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - (addBatch) " + m_sql);
			XSSLog.log(32, "JDBCPreparedStatement:414", m_params.toString());
		}
		// The current parameters are logged but not cleared, so m_params keeps the last row's
		// values across several addBatch calls.
		m_stmt.addBatch();
	}

	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
	{
		storeParam("Reader", parameterIndex, reader);
		m_stmt.setCharacterStream(parameterIndex, reader, length);
	}

	public void setRef(int i, Ref x) throws SQLException
	{
		storeParam("Ref", i, x);
		m_stmt.setRef(i, x);
	}

	public void setBlob(int i, Blob x) throws SQLException
	{
		storeParam("Blob", i, x);
		m_stmt.setBlob(i, x);
	}

	public void setClob(int i, Clob x) throws SQLException
	{
		storeParam("Clob", i, x);
		m_stmt.setClob(i, x);
	}

	public void setArray(int i, Array x) throws SQLException
	{
		storeParam("Array", i, x);
		m_stmt.setArray(i, x);
	}

	public ResultSetMetaData getMetaData() throws SQLException
	{
		return m_stmt.getMetaData();
	}

	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
	{
		storeParam("Date", parameterIndex, x);
		m_stmt.setDate(parameterIndex, x, cal);
	}

	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
	{
		storeParam("Time", parameterIndex, x);
		m_stmt.setTime(parameterIndex, x, cal);
	}

	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
	{
		storeParam("Timestamp", parameterIndex, x);
		m_stmt.setTimestamp(parameterIndex, x, cal);
	}

	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException
	{
		// Type code and type name are concatenated without a separator, for example sqlType 5 and
		// typeName "T" give the tag "null-5T".
		storeParam("null-" + sqlType + typeName, paramIndex, null);
		m_stmt.setNull(paramIndex, sqlType, typeName);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
	{
		// Newer stream and reader setters record a constant placeholder string, so neither the
		// stream nor its contents are retained in m_params.
		storeParam("AsciiStream", parameterIndex, "[AsciiStream]");
		m_stmt.setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		storeParam("AsciiStream", parameterIndex, "[AsciiStream]");
		m_stmt.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
	{
		storeParam("BinaryStream", parameterIndex, "[InputStream]");
		m_stmt.setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		storeParam("BinaryStream", parameterIndex, "[InputStream]");
		m_stmt.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
	{
		storeParam("Blob", parameterIndex, "[InputStream]");
		m_stmt.setBlob(parameterIndex, inputStream);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
	{
		storeParam("Blob", parameterIndex, "[InputStream]");
		m_stmt.setBlob(parameterIndex, inputStream, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
	{
		storeParam("CharacterStream", parameterIndex, "[READER OBJECT]");
		m_stmt.setCharacterStream(parameterIndex, reader);

	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
	{
		storeParam("CharacterStream", parameterIndex, "[READER OBJECT]");
		m_stmt.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException
	{
		storeParam("Clob", parameterIndex, "[CLOB OBJECT]");
		m_stmt.setClob(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		storeParam("Clob", parameterIndex, "[CLOB OBJECT]");
		m_stmt.setClob(parameterIndex, reader, length);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
	{
		storeParam("NCharacterStream", parameterIndex, "[READER OBJECT]");
		m_stmt.setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
	{
		storeParam("NCharacterStream", parameterIndex, "[READER OBJECT]");
		m_stmt.setNCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException
	{
		storeParam("NClob", parameterIndex, "[NCLOB OBJECT]");
		m_stmt.setNClob(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException
	{
		storeParam("NClob", parameterIndex, "[READER OBJECT]");
		m_stmt.setNClob(parameterIndex, reader);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		storeParam("NClob", parameterIndex, "[READER OBJECT]");
		m_stmt.setNClob(parameterIndex, reader, length);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException
	{
		storeParam("NString", parameterIndex, value);
		m_stmt.setNString(parameterIndex, value);
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		storeParam("RowId", parameterIndex, x);
		m_stmt.setRowId(parameterIndex, x);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
	{
		storeParam("SQLXML", parameterIndex, "[SQLXML OBJECT]");
		m_stmt.setSQLXML(parameterIndex, xmlObject);
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		// Reports the driver statement's state, not m_isStatementClosed, so after close with the
		// cache enabled this can still report an open statement.
		return m_stmt.isClosed();
	}

	@Override
	public boolean isPoolable() throws SQLException
	{
		return m_stmt.isPoolable();
	}

	@Override
	public void setPoolable(boolean poolable) throws SQLException
	{
		m_stmt.setPoolable(poolable);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		return m_stmt.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return m_stmt.unwrap(iface);
	}

	///////////////////////////////////////////////////////////////////////////
	/////////////////////  Private support methods   //////////////////////////
	///////////////////////////////////////////////////////////////////////////

	private Map<String, Object> m_params = new HashMap<String, Object>();

	/**
	 * Builds the parameter dump used in exceptions and in detailed query data. Keys are sorted and
	 * each entry is written as "[key:value]" plus a newline, for example "[01 (int):7]\n[02
	 * (String{3}):abc]\n". An empty map yields an empty string.
	 */
	public String getParamsAsString()
	{
		StringBuffer l_sb = new StringBuffer();
		if ((m_params != null) && (m_params.size() > 0))
		{
			Set<String> l_keys = m_params.keySet();
			// The TreeSet sorts keys as strings; the zero padding in storeParam makes this match
			// index order for indexes 0 to 99.
			TreeSet<String> l_keysSorted = new TreeSet<String>(l_keys);
			Iterator<String> iter = l_keysSorted.iterator();
			while (iter.hasNext())
			{
				String l_key = iter.next();
				Object l_value = m_params.get(l_key);
				l_sb.append("[").append(l_key).append(":").append(l_value).append("]").append("\n");
			}
		}
		return l_sb.toString();
	}

	public String getSql()
	{
		return m_sql;
	}

	/**
	 * Exposes the class-wide tracking flag that also controls stack capture in the constructor and
	 * the report in internalFinalize.
	 */
	public static boolean isNonClosingGuardEnabled()
	{
		return m_preparedStatementTrackingEnabled;
	}

	@Override
	public boolean isCloseOnCompletion() throws SQLException
	{
		return m_stmt.isCloseOnCompletion();
	}

	@Override
	public void closeOnCompletion() throws SQLException
	{
		m_stmt.closeOnCompletion();
	}

	// -----------------------------------------------------------------------
	// Implemented methods - Begin
	// -----------------------------------------------------------------------

	protected ResultSet internalExecuteQuery(String sql) throws SQLException
	{
		// The cache is re-keyed and m_sql replaced before execution, so a failing query leaves
		// this object registered under the new text. Unlike the update paths, neither the commit
		// nor the dirty flag is touched.
		try
		{
			m_dbcon.m_preparedStatements.remove(m_sql);
			m_dbcon.m_preparedStatements.add(sql, this);
		}
		catch (InternalException l_sse)
		{
			throw new SQLException(l_sse.toString());
		}
		m_sql = sql;

		if (XSSLog.m_bSqlReqTrace)
		{
			XSSLog.log(32, "JDBCPreparedStatement:596", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
			XSSLog.log(32, "JDBCPreparedStatement:597", m_params.toString());
		}

		// Registers as a select with the connection's select timeout; the id is released in
		// finally after cleanup.
		int l_id = QueryTimeoutThread.getInstance().startSelect(m_sql, m_params.toString(), m_dbcon.getTimeoutForSelectQueries(), this);
		try
		{
			startNewQuery();
			if(DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING)
				return DeadlockLogger.executeQuery(m_stmt, m_dbcon, m_sql, m_params.toString(), sql);
			if(SqlTopQueriesTracker.ALLOW_SQL_TRACKING)
				return SqlTopQueriesTracker.getInstance().executeQuery(m_stmt, m_sql, m_params.toString(), sql);
			else
				return m_stmt.executeQuery(sql);
		}
		catch (SQLException l_e)
		{
			// augment exception with sql and parameter info
			SQLException l_ex = new SqlExceptionWithParameters(l_e, getSql(), getParamsAsString());
			throw l_ex;
		}
		finally
		{
			sqlStatementCleanup();
			QueryTimeoutThread.getInstance().sqlFinished(l_id);
		}
	}

	/**
	 * Stores a parameter so it can be printed to the exception output in case the sql statement fails.
	 * Parameters of primitive types like int, boolean, string are stored entirely; the setXxxStream and
	 * setXxxBlob/Clob methods pass the stream or a placeholder instead of the content.
	 * m_params is a map keyed by the parameter index, the type and, for strings, the length.
	 *
	 * @param p_objType
	 *            type of paramater object(String, int, boolean...) passed on the parameter index
	 * @param p_idx
	 *            parameter index
	 * @param p_obj
	 *            object representing parameter
	 */
	protected void storeParam(String p_objType, int p_idx, Object p_obj)
	{
		// -1 marks a non-string value, and the length suffix is then omitted from the key.
		int l_strLength = -1;
		if (p_obj instanceof String)
		{
			l_strLength = ((String) p_obj).length();
		}

		// Example: storeParam("String", 3, "abc") stores key "03 (String{3})" with value "abc".
		// Because the type and string length are part of the key, setting the same index twice
		// with different lengths keeps both entries, while an identical key overwrites the earlier
		// value.
		m_params.put(((p_idx < 10) ? "0" : "") + p_idx + " (" + p_objType + ((l_strLength == -1) ? "" : "{" + l_strLength + "}") + ")", p_obj);
	}

	/**
	 * Does nothing unless tracking is enabled. It reports a statement still open only when a
	 * creation stack trace was captured.
	 */
	protected void internalFinalize() throws Throwable
	{
		if (!m_preparedStatementTrackingEnabled)
		{
			return;
		}

		// The report needs info logging on, a driver statement present, the closed flag unset and
		// a non-empty stack trace; a statement closed through close never triggers it.
		if (XSSLog.m_bInfo && m_stmt != null && !m_isStatementClosed && StringUtils.isNotEmpty(m_stackTrace))
		{
			XSSLog.log(1, "JDBCPreparedStatement:851", "The preparaded statement was not closed correctly. See the stacktrace pointing to place where this statement was instantiated:\n", m_stackTrace);
		}
	}

	/**
	 * Sets the result set's deadline to the last query's start plus the connection's select
	 * timeout. For example, a start of 1,000,000 ms and a 30 second timeout give a deadline of
	 * 1,030,000 ms. A negative timeout leaves the result set unchanged, and
	 * m_currentQueryStartTime is 0 until a query has started.
	 */
	protected JDBCResultSet applyTimeToDie(JDBCResultSet p_resultSet)
	{
		int l_timeoutInSec = m_dbcon.getTimeoutForSelectQueries();
		if (l_timeoutInSec >= 0 && l_timeoutInSec != -1)
		{
			// Widening to long before multiplying keeps large timeouts from overflowing; 3,000,000
			// seconds times 1000 exceeds the int range but fits in a long.
			long l_timeoutLong = l_timeoutInSec; // converting from int to a long
			p_resultSet.setTimeToDie(new Timestamp(m_currentQueryStartTime + (l_timeoutLong * 1000)));
		}
		return p_resultSet;
	}

	/**
	 * Implemented per database to turn a raw ResultSet into a JDBCResultSet; called by
	 * executeQuery and getResultSet with the connection this statement belongs to.
	 */
	protected abstract JDBCResultSet wrapWithDatabaseSpecificResultSet(JDBCConnection dbcon, ResultSet resultSet);

	// -----------------------------------------------------------------------
	// Implemented methods - End
	// -----------------------------------------------------------------------



	// -----------------------------------------------------------------------
	// Methods to be overriden in JDBC specific subclasses - Begin
	// -----------------------------------------------------------------------

	protected ResultSet internalGetResultSet() throws SQLException
	{
		// The default simply returns the driver's pending result; subclasses can replace how it is
		// obtained.
		return m_stmt.getResultSet();
	}

	protected ResultSet internalExecuteQuery() throws SQLException
	{
		if (XSSLog.m_bSqlReqTrace)
		{
			XSSLog.log(32, "JDBCPreparedStatement:608", m_dbcon.toString() + " " + Thread.currentThread().toString() + " - " + m_sql);
			XSSLog.log(32, "JDBCPreparedStatement:609", m_params.toString());
		}
		// Uses the bound parameters and the current m_sql without re-keying the cache; the timeout
		// registration and deregistration mirror internalExecuteQuery(String).
		int l_id = QueryTimeoutThread.getInstance().startSelect(m_sql, m_params.toString(), m_dbcon.getTimeoutForSelectQueries(), this);
		try
		{
			startNewQuery();
			if(DeadlockLogger.ALLOW_DEADLOCK_DEBUGGING)
				return DeadlockLogger.executeQuery(m_stmt, m_dbcon, m_sql, m_params.toString(), null);
			if(SqlTopQueriesTracker.ALLOW_SQL_TRACKING)
				return SqlTopQueriesTracker.getInstance().executeQuery(m_stmt, m_sql, m_params.toString(), null);
			else
				return m_stmt.executeQuery();

		}
		catch (SQLException l_e)
		{
			// augment exception with sql and parameter info
			SQLException l_ex = new SqlExceptionWithParameters(l_e, getSql(), getParamsAsString());
			throw l_ex;
		}
		finally
		{
			sqlStatementCleanup();
			QueryTimeoutThread.getInstance().sqlFinished(l_id);
		}
	}

	/**
	 * Set to -1 by startNewQuery and overwritten only by update paths, so queries and failed
	 * updates report -1, which sqlStatementCleanup clamps to 0.
	 */
	private int m_lastUpdatedRows;

	/**
	 * Milliseconds since the epoch at the start of the current query; read by sqlStatementCleanup
	 * for the duration and by applyTimeToDie for the deadline.
	 */
	protected long m_currentQueryStartTime = 0;

	/**
	 * Per-instance key into m_openCursors, fixed at construction so the same entry is replaced by
	 * doOpenCursorsTrace and removed by removeFromOpenCursors.
	 */
	private Integer m_openCursorKey;

	/**
	 * Shared by all instances across threads; Hashtable synchronises each single put, remove and
	 * clone.
	 */
	private static Hashtable<Integer, String> m_openCursors = new Hashtable<Integer, String>();

	/**
	 * Static, so the 30-minute print interval applies across all statements, not per instance.
	 */
	private static long m_lastPrinted = System.currentTimeMillis();

	/**
	 * 30 * 60 * 1000 = 1,800,000 milliseconds between open-cursor dumps.
	 */
	private static final long TRACE_PRINT_INTERVAL = 30 * 60 * 1000;

	/**
	 * Empty unless tracking captured a stack in the constructor; internalFinalize checks it for
	 * non-emptiness.
	 */
	private String m_stackTrace = "";

	/**
	 * Set by close and cleared by startNewQuery, so a cached statement counts as open again once
	 * it runs.
	 */
	private boolean m_isStatementClosed = false;

	/**
	 * Read once when the class loads; later changes to the runtime property have no effect until
	 * the class is loaded again.
	 */
	private static boolean m_preparedStatementTrackingEnabled = RuntimeProperties.getInstance().getBooleanValue("JDBCPreparedStatement.preparedStatementTrackingEnabled", false);

	/**
	 * Marks the connection as dirty when a non-query execution contains a clause that is not a
	 * session, cursor or savepoint statement.
	 */
	private boolean checkIfUsedForUpdate(boolean p_databaseOperationWasQuery, String p_sql)
	{
		// A true result means the driver returned a result set, and the connection is left as it
		// is.
		if (p_databaseOperationWasQuery)
		{
			return p_databaseOperationWasQuery;
		}
		if (p_sql != null)
		{
			// Splitting on ";" treats each clause separately, so "SET X ON; UPDATE T SET A = 1"
			// marks the connection dirty because of the second clause, while "SET X ON" alone does
			// not. A semicolon inside a string literal also splits, and an empty clause between
			// two semicolons matches no prefix and so counts as an update.
			String[] l_individualSqlClauses = p_sql.split(";");
			for (String l_oneSql : l_individualSqlClauses)
			{
				// SET, DECLARE, CLOSE, DEALLOCATE and savepoint statements do not count as updates
				if (!StringUtils.startsWithIgnoreCase(l_oneSql.trim(), "SET ") && !StringUtils.startsWithIgnoreCase(l_oneSql.trim(), "DECLARE ") && !StringUtils.startsWithIgnoreCase(l_oneSql.trim(), "CLOSE ") && !StringUtils.startsWithIgnoreCase(l_oneSql.trim(), "DEALLOCATE ") && !StringUtils.startsWithIgnoreCase(l_oneSql.trim(), "SAVEPOINT ")
					&& !StringUtils.startsWithIgnoreCase(l_oneSql.trim(), "ROLLBACK TO SAVEPOINT ") && !StringUtils.startsWithIgnoreCase(l_oneSql.trim(), "RELEASE SAVEPOINT "))
				{
					// The first clause that is not a session, cursor or savepoint statement is
					// enough; the remaining clauses are not examined.
					m_dbcon.markAsDirty();
					return p_databaseOperationWasQuery;
				}
			}
		}
		return p_databaseOperationWasQuery;
	}


	/**
	 * Called inside each try block just before dispatch; it tells the connection's sql agent which
	 * SQL is starting, and sqlStatementCleanup later reports its end.
	 */
	private void startNewQuery()
	{
		m_currentQueryStartTime = System.currentTimeMillis();
		// Resetting the flag lets cancel and internalFinalize treat a statement reused from the
		// cache as open again.
		m_isStatementClosed = false;
		m_lastUpdatedRows = -1;
		m_dbcon.getSqlAgent().queryStartedNow(m_sql);
	}

	private void sqlStatementCleanup()
	{
		if (m_dbcon.getSqlAgent().queryFinishedNow(m_lastUpdatedRows))
		{
			long l_duration = System.currentTimeMillis() - m_currentQueryStartTime;
			String l_parameters = this.getParamsAsString();
			// Only computed when the sql agent asks for details; Math.max turns the -1 of queries
			// and failed updates into 0 rows.
			SqlQueryDetailedData l_data = new SqlQueryDetailedData(m_sql, l_duration, l_parameters, Math.max(m_lastUpdatedRows, 0));
			m_dbcon.getSqlAgent().addDetailedQueryData(l_data);
		}

		// Clearing after each execution means the next run's exception dump shows only parameters
		// set since then; it must come after the detailed data has read them.
		m_params.clear();
	}

	/**
	 * The driver statement every JDBC call is forwarded to; close and the cache decide whether it
	 * is closed.
	 */
	protected PreparedStatement m_stmt;

	/**
	 * The owning connection, which provides the statement cache, commit and dirty flags, select
	 * timeout and sql agent.
	 */
	protected JDBCConnection m_dbcon;

	/**
	 * The current SQL text and the statement's key in the connection's cache; the SQL-string
	 * variants replace it after re-keying.
	 */
	private String m_sql;

	///////////////////////////////////////////////////////////////////////////
	//////////////////////////  Debugging Methods  ////////////////////////////
	///////////////////////////////////////////////////////////////////////////

	public void doOpenCursorsTrace()
	{
		// Records or refreshes this statement's entry with its SQL and the current GMT time, then,
		// if the print interval has passed, logs every open cursor numbered from 1 in sorted
		// order. Does nothing while connection-pool tracing is off.
		if (XSSLog.m_bJdbcConnPoolTrace)
		{
			Timestamp l_now = ServletUtil.getGMT();
			SimpleDateFormat l_format = new SimpleDateFormat("yyyy MM dd HH:mm:ss z");
			m_openCursors.put(m_openCursorKey, m_sql + " (" + l_format.format(l_now) + ")");
			long l_time = l_now.getTime();
			// Elapsed time is compared against the shared m_lastPrinted, which is updated before
			// printing so the next dump waits another full interval.
			if ((l_time - m_lastPrinted) > TRACE_PRINT_INTERVAL)
			{
				m_lastPrinted = l_time;
				StringBuffer l_sqlBuf = new StringBuffer("Displaying open cursor hashtable contents...");
				String[] l_sqls = getAllOpenCursorsSql();
				int j = 1;
				for (int i = 0; i < l_sqls.length; i++)
				{
					l_sqlBuf.append("\n     " + j + " " + l_sqls[i]);
					j++;
				}
				XSSLog.log(14, "JDBCPreparedStatement:488", l_sqlBuf.toString());
			}
		}
	}

	/**
	 * Removal depends on the trace flag at the time of the call, so entries added while tracing
	 * was on stay if tracing is turned off before close.
	 */
	public void removeFromOpenCursors()
	{
		if (XSSLog.m_bJdbcConnPoolTrace)
			m_openCursors.remove(m_openCursorKey);
	}

	public String[] getAllOpenCursorsSql()
	{
		// Working on a clone gives a stable snapshot, so the array size and the enumeration agree
		// even if other threads add or remove entries meanwhile.
		Hashtable<Integer, String> l_hashClone = (Hashtable<Integer, String>) m_openCursors.clone();
		String[] l_sqlStr = new String[l_hashClone.size()];
		Enumeration<String> l_elements = l_hashClone.elements();
		int i = 0;
		while (l_elements.hasMoreElements())
		{
			l_sqlStr[i] = l_elements.nextElement();
			i++;
		}
		// Sorting is by the full string, so entries are ordered by SQL text and then by the
		// appended timestamp.
		Arrays.sort(l_sqlStr);
		return l_sqlStr;
	}

	///////////////////////////////////////////////////////////////////////////

	@Override
	public int getResultSetHoldability() throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public boolean execute(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public boolean execute(String sql, String[] columnNames) throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public boolean execute(String sql, int[] columnIndexes) throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public int executeUpdate(String sql, String[] columnNames) throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public int executeUpdate(String sql, int[] columnIndexes) throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public ResultSet getGeneratedKeys() throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	@Override
	public boolean getMoreResults(int current) throws SQLException
	{
		throw new SQLException("Not Implimented");
	}

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/JDBCPreparedStatement.java#54 $");
	}
}
