/*
 * Runs the SQL that reads, inserts, updates and deletes XY_FILE_SYSTEMS rows, each holding one
 * connection pool's credentials, driver, URL, sizing, storage and retention settings, plus an
 * existence check against XY_ROOT_DIRECTORIES. The three lookups hand their open statement and
 * result set to a JDBCResultSetWrapper from the connection, while the write methods and isEmpty
 * close theirs in finally blocks. Each SQLException becomes an InternalException with a location
 * tag; the lookups and isEmpty log it first. Placeholders come from getVarcharStmtParam, so bind
 * indices follow the order those fragments appear in each SQL string.
 */
package com.bridelin.common.dbConnect.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_FILE_SYSTEMS;
import com.bridelin.storageServer.tables.XY_ROOT_DIRECTORIES;
import com.bridelin.util.XSSLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCConnectionPoolSql
{

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/sql/JDBCConnectionPoolSql.java#31 $");
	}


	/**
	 * Finds pools of one type by display name. The name is bound through setUTF8String, matching
	 * how createJDBCConnectionPool and setPoolParameters write DISPLAY_NAME, while the type uses
	 * plain setString.
	 */
	public JDBCResultSetWrapper getConnectionPoolByDisplayName(JDBCConnection p_dbcon, String p_type, String p_displayName) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// The select list is identical to getConnectionPoolByID, so callers reading columns by
			// position see the same 17 columns in the same order from either lookup.
			l_stmt = p_dbcon.prepareStatement("SELECT NAME, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, FILE_SYSTEM_TYPE, DISPLAY_NAME, FILTER_CLASS"			
											+ " FROM XY_FILE_SYSTEMS WHERE FILE_SYSTEM_TYPE = " + p_dbcon.getVarcharStmtParam(XY_FILE_SYSTEMS.FILE_SYSTEM_TYPE) +
											" AND DISPLAY_NAME = ?");
			// Index 1 is the type placeholder and index 2 the literal ? for DISPLAY_NAME, bound
			// next through a cast that requires prepareStatement to return a
			// JDBCPreparedStatement.
			l_stmt.setString(1, p_type);
			(((JDBCPreparedStatement)l_stmt)).setUTF8String(2, p_displayName);
			l_rset = l_stmt.executeQuery();

			// No matching row is not an error; the wrapper is returned anyway and simply yields no
			// rows.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch (SQLException l_sqe)
		{
			// on failure close result set and statement here; on success the JDBCResultSetWrapper
			// takes care of them
			try
			{
				// Close failures are swallowed so that the original SQLException is the one logged
				// and rethrown.
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch (SQLException l_sqe2) {}

			XSSLog.logException(34, "JDBCConnectionPoolSql:72", "Throwing InternalException", l_sqe);
			throw new InternalException("JDBCConnectionPoolSql:72", l_sqe);
		}
	}


	/**
	 * Same query as getConnectionPoolByDisplayName but keyed on NAME, the pool id, bound with
	 * plain setString at index 2.
	 */
	public JDBCResultSetWrapper getConnectionPoolByID(JDBCConnection p_dbcon, String p_type, String p_id) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			l_stmt = p_dbcon.prepareStatement("SELECT NAME, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, SYSTEM_DELETE_AUDIT_DAYS, FILE_SYSTEM_TYPE, DISPLAY_NAME, FILTER_CLASS"			
											+ " FROM XY_FILE_SYSTEMS WHERE FILE_SYSTEM_TYPE = " + p_dbcon.getVarcharStmtParam(XY_FILE_SYSTEMS.FILE_SYSTEM_TYPE) +
											" AND NAME = " + p_dbcon.getVarcharStmtParam(XY_FILE_SYSTEMS.NAME));
			l_stmt.setString(1, p_type);
			l_stmt.setString(2, p_id);
			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

		}
		catch (SQLException l_sqe)
		{	// on failure close result set and statement here; on success the JDBCResultSetWrapper
			// takes care of them
			try
			{
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch (SQLException l_sqe2) {}

			XSSLog.logException(34, "JDBCConnectionPoolSql:106", "Throwing InternalException", l_sqe);
			throw new InternalException("JDBCConnectionPoolSql:106", l_sqe);
		}
	}


	/**
	 * Returns only the NAME column for every pool of the given type; an unknown type gives an
	 * empty result rather than an error.
	 */
	public JDBCResultSetWrapper getConnectionPoolIDs(JDBCConnection p_dbcon, String p_type) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			l_stmt = p_dbcon.prepareStatement("SELECT NAME FROM XY_FILE_SYSTEMS WHERE FILE_SYSTEM_TYPE = " + p_dbcon.getVarcharStmtParam(XY_FILE_SYSTEMS.FILE_SYSTEM_TYPE));
			l_stmt.setString(1, p_type);
			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

		}
		catch (SQLException l_sqe)
		{
			try
			{
				// Cleanup mirrors the other lookups: close what was opened and ignore close
				// errors.
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch (SQLException l_sqe2) {}

			XSSLog.logException(34, "JDBCConnectionPoolSql:20", "Throwing InternalException", l_sqe);
			throw new InternalException("JDBCConnectionPoolSql:20", l_sqe);
		}
	}


	/**
	 * Parameters arrive as id then type, the reverse of the lookups, but are bound in the order
	 * the SQL uses, NAME then FILE_SYSTEM_TYPE. The affected row count is ignored, so deleting a
	 * pool that does not exist succeeds silently.
	 */
	public void deleteConnectionPool(JDBCConnection p_dbcon, String p_id, String p_type) throws InternalException
	{
		PreparedStatement l_stmt = null;

		try
		{
			// The inner try/finally closes the statement whether execute succeeds or fails; an
			// SQLException from close itself also reaches the outer catch.
			try
			{
				l_stmt = p_dbcon.prepareStatement(	"DELETE FROM XY_FILE_SYSTEMS WHERE NAME = "
											+ p_dbcon.getVarcharStmtParam(XY_FILE_SYSTEMS.NAME)
											+ " AND FILE_SYSTEM_TYPE = "
											+ p_dbcon.getVarcharStmtParam(XY_FILE_SYSTEMS.FILE_SYSTEM_TYPE));
				l_stmt.setString(1, p_id);
				l_stmt.setString(2, p_type);
				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_sqe)
		{
			// Unlike the lookups, write failures are wrapped without being logged here.
			throw new InternalException("JDBCConnectionPoolSql:30", l_sqe);
		}
	}


	/**
	 * Inserts one pool row with all 17 columns, the id going into NAME; any rejection by the
	 * database arrives as SQLException and is rethrown as InternalException.
	 */
	public void createJDBCConnectionPool(	JDBCConnection p_dbcon,
										String p_id,
										String p_type,
										String p_dbUsername,
										String p_dbPassword,
										String p_dbType,
										String p_jdbcDriverClassName,
										String p_jdbcConnectionURL,
										int p_connectionExpiration,
										int p_maxConnections,
										int p_minConnections,
										int p_connectionDeadSeconds,
										int p_storageLocation,
										int p_temporaryStorageLocation,
										int p_temporaryDeleteDays,
										int p_systemDeleteAuditDays,
										String p_displayName,
										String p_filterClass)
											throws InternalException
	{
		PreparedStatement l_stmt = null;

		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(	"INSERT INTO XY_FILE_SYSTEMS "
											+ "(NAME, FILE_SYSTEM_TYPE, DB_USERNAME, DB_PASSWORD, DATABASE_TYPE, "
											+ "JDBC_DRIVER_CLASS_NAME, JDBC_CONNECTION_URL, "
											+ "CONNECTION_EXPIRATION_MINUTES, MAX_CONNECTIONS, MIN_CONNECTIONS, "
											+ "CONNECTION_DEAD_SECONDS, STORAGE_LOCATION, "
											+ "TEMPORARY_STORAGE_LOCATION, TEMPORARY_DELETE_DAYS, "
											+ "SYSTEM_DELETE_AUDIT_DAYS, DISPLAY_NAME, FILTER_CLASS) " 
											+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

				// Bind indices mirror the column list, e.g. 8 is CONNECTION_EXPIRATION_MINUTES and
				// 15 SYSTEM_DELETE_AUDIT_DAYS, so reordering one list without the other silently
				// stores values in the wrong columns.
				l_stmt.setString(1, p_id);
				l_stmt.setString(2, p_type);
				l_stmt.setString(3, p_dbUsername);
				l_stmt.setString(4, p_dbPassword);
				l_stmt.setString(5, p_dbType);
				l_stmt.setString(6, p_jdbcDriverClassName);
				l_stmt.setString(7, p_jdbcConnectionURL);
				l_stmt.setInt(8, p_connectionExpiration);
				l_stmt.setInt(9, p_maxConnections);
				l_stmt.setInt(10, p_minConnections);
				l_stmt.setInt(11, p_connectionDeadSeconds);
				l_stmt.setInt(12, p_storageLocation);
				l_stmt.setInt(13, p_temporaryStorageLocation);
				l_stmt.setInt(14, p_temporaryDeleteDays);
				l_stmt.setInt(15, p_systemDeleteAuditDays);
				(((JDBCPreparedStatement)l_stmt)).setUTF8String(16, p_displayName);
	 			// Only DISPLAY_NAME goes through setUTF8String; FILTER_CLASS and the other strings
	 			// use plain setString.
	 			l_stmt.setString(17, p_filterClass);
	      
				l_stmt.execute();

			}
			finally
			{
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("JDBCConnectionPoolSql:40", l_sqe);
		}
	}


	/**
	 * Overwrites every setting of the pool whose NAME equals p_poolID; NAME and FILE_SYSTEM_TYPE
	 * are left unchanged, and the WHERE clause does not filter on type. If no row matches, nothing
	 * is updated and no error is raised.
	 */
	public void setPoolParameters(	JDBCConnection p_dbcon,
									String p_dbUsername,
									String p_dbPassword,
									String p_dbType,
									String p_jdbcDriverClassName,
									String p_jdbcConnectionURL,
									int p_connectionExpiration,
									int p_maxConnections,
									int p_minConnections,
									int p_connectionDeadSeconds,
									int p_storageLocation,
									int p_temporaryStorageLocation,
									int p_temporaryDeleteDays,
									int p_systemDeleteAuditDays,
									String p_poolID,
									String p_poolDisplayName,
									String p_filterClass)
		throws InternalException		
	{
		PreparedStatement l_stmt = null;

		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(	"UPDATE XY_FILE_SYSTEMS SET DB_USERNAME = ?, DB_PASSWORD = ?, "
											+ "DATABASE_TYPE = ?, JDBC_DRIVER_CLASS_NAME = ?, "
											+ "JDBC_CONNECTION_URL = ?, CONNECTION_EXPIRATION_MINUTES = ?, "
											+ "MAX_CONNECTIONS = ?, MIN_CONNECTIONS = ?, "
											+ "CONNECTION_DEAD_SECONDS = ?, STORAGE_LOCATION = ?, "
											+ "TEMPORARY_STORAGE_LOCATION = ?, TEMPORARY_DELETE_DAYS = ?, "
											+ "SYSTEM_DELETE_AUDIT_DAYS = ?, DISPLAY_NAME = ?, FILTER_CLASS = ? WHERE NAME = " 
											+ p_dbcon.getVarcharStmtParam(XY_FILE_SYSTEMS.NAME));
				// Indices 1 to 15 follow the SET list in order, so each setter must stay aligned
				// with its column there.
				l_stmt.setString(1, p_dbUsername);
				l_stmt.setString(2, p_dbPassword);
				l_stmt.setString(3, p_dbType);
				l_stmt.setString(4, p_jdbcDriverClassName);
				l_stmt.setString(5, p_jdbcConnectionURL);
				l_stmt.setInt(6, p_connectionExpiration);
				l_stmt.setInt(7, p_maxConnections);
				l_stmt.setInt(8, p_minConnections);
				l_stmt.setInt(9, p_connectionDeadSeconds);
				l_stmt.setInt(10, p_storageLocation);
				l_stmt.setInt(11, p_temporaryStorageLocation);
				l_stmt.setInt(12, p_temporaryDeleteDays);
				l_stmt.setInt(13, p_systemDeleteAuditDays);
				(((JDBCPreparedStatement)l_stmt)).setUTF8String(14, p_poolDisplayName);
				l_stmt.setString(15, p_filterClass);
				// The pool id binds last, at 16, because the WHERE placeholder follows the 15 SET
				// placeholders.
				l_stmt.setString(16, p_poolID);

				l_stmt.execute();
			}
			finally
			{
				if (l_stmt != null) l_stmt.close();
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("JDBCConnectionPoolSql:50", l_sqe);
		}
	}


	/**
	 * Returns true only when no XY_ROOT_DIRECTORIES row has FILE_LOCATION equal to the pool id,
	 * i.e. no root directory points at this pool.
	 */
	public boolean isEmpty(JDBCConnection p_dbcon, String p_poolID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			try
			{
				// A constant is selected because only row existence matters; the first row is
				// enough to answer false.
				l_stmt = p_dbcon.prepareStatement("SELECT 'X' FROM XY_ROOT_DIRECTORIES WHERE "
													+ "FILE_LOCATION = " + p_dbcon.getVarcharStmtParam(XY_ROOT_DIRECTORIES.FILE_LOCATION));
				l_stmt.setString(1, p_poolID);

				l_rset = l_stmt.executeQuery();

				if (l_rset.next())
					return false;
				else
					return true;
			}
			finally
			{
				// The finally runs after the return value is chosen, closing the result set before
				// the statement; an SQLException thrown by close replaces that return value and
				// ends up as InternalException.
				if (l_rset != null)
				{
					l_rset.close();
					l_rset = null;
				}

				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_ex)
		{
			// The logged tag and the thrown tag differ, so searching logs for one will not find
			// the other.
			XSSLog.logException(34, "JDBCConnectionPoolSql:308", "Throwing InternalException", l_ex);
			throw new InternalException("JDBCConnectionPoolSql:310", l_ex);
		}
	}
}
