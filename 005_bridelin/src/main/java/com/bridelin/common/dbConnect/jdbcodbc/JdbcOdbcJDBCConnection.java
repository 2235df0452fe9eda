/*
 * Opens a pooled database connection through DriverManager and adapts it to the JDBCConnection
 * base class. Each prepared statement is wrapped so that the result sets it yields are plain
 * JDBCResultSet objects passed through applyTimeToDie. Both forms of the temporary table methods
 * always throw InternalException.
 */
package com.bridelin.common.dbConnect.jdbcodbc;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcOdbcJDBCConnection extends JDBCConnection {

	static {
		// Registers this class's header string with ClassVersionCache once, when the class is
		// loaded.
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/dbConnect/jdbcodbc/JdbcOdbcJDBCConnection.java,v 1.2 2006/08/08 18:30:10 devone Exp $");
	}

	public JdbcOdbcJDBCConnection(String p_poolIDString, Integer p_poolID, String p_JDBCConnectionURL, String p_dbUserName, String p_dbPassword)
		throws SQLException
	{
		m_poolIDString = p_poolIDString;
		m_poolID = p_poolID;
		// The pool fields and creation time are set before connecting; if getConnection throws
		// SQLException, construction fails.
		m_created = System.currentTimeMillis();
		m_conn = DriverManager.getConnection(p_JDBCConnectionURL, p_dbUserName, p_dbPassword);
		// With auto-commit off, changes stay uncommitted until a commit is issued on this
		// connection.
		m_conn.setAutoCommit(false);
	}

	/**
	 * Statements and result sets are wrapped without database-specific handling.
	 */
	protected PreparedStatement createPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon) {
		return new JDBCPreparedStatement(p_stmt, p_sql, p_dbcon) {
			protected JDBCResultSet wrapWithDatabaseSpecificResultSet(JDBCConnection p_conn, ResultSet p_rset) {
				// Each result set is wrapped in an anonymous JDBCResultSet with no overrides, then
				// handed to applyTimeToDie.
				return applyTimeToDie(new JDBCResultSet(p_rset) {});
			}
		};
	}

	public String initializeTemporaryTable(String p_name) throws InternalException {
		throw new InternalException("JdbcOdbcJDBCConnection :32 Temporary Table not supported");
	}

	public void cleanupTemporaryTable(String p_name) throws InternalException {
		throw new InternalException("JdbcOdbcJDBCConnection :36 Temporary Table not supported");
	}

	/**
	 * Backslash is the escape character that escapeLikeString uses.
	 */
	public String getEscapeClause() {
		// Leading and trailing spaces let the clause be appended straight into SQL text.
		return " ESCAPE '\\' ";
	}

	public String initializeTemporaryTable(String p_name, int p_uniqueID) throws InternalException {
		throw new InternalException("JdbcOdbcJDBCConnection :62 Temporary Table not supported");
	}

	public void cleanupTemporaryTable(String p_name, int p_uniqueID) throws InternalException {
		throw new InternalException("JdbcOdbcJDBCConnection :66 Temporary Table not supported");
	}

}
