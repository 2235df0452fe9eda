/*
 * Wraps a driver statement for a FirebirdJDBCConnection so that every result set it returns is a
 * FirebirdJDBCResultSet bound to that connection. Inserts into the shared search table also report
 * their query ID to the connection, so its cleanup can delete those rows later.
 */
package com.bridelin.common.dbConnect.firebird;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class FirebirdJDBCPreparedStatement extends JDBCPreparedStatement
{
	static {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/dbConnect/firebird/FirebirdJDBCPreparedStatement.java,v 51.1 2005/12/28 22:28:25 devuser Exp $");
	}



	public FirebirdJDBCPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon)
	{
		super(p_stmt, p_sql, p_dbcon);
	}
	
    public ResultSet executeQuery(String sql) throws SQLException
    {
        // The cast needs the statement to belong to a FirebirdJDBCConnection; any other connection
        // fails with ClassCastException.
        return new FirebirdJDBCResultSet((FirebirdJDBCConnection) m_dbcon, internalExecuteQuery(sql));
    }

    public java.sql.ResultSet getResultSet() throws SQLException
    {
        return new FirebirdJDBCResultSet((FirebirdJDBCConnection) m_dbcon, internalGetResultSet());
    }
    
	public ResultSet executeQuery() throws SQLException
	{
		return new FirebirdJDBCResultSet((FirebirdJDBCConnection) m_dbcon, internalExecuteQuery());
	}

	/**
	 * The first parameter of a row written to the shared search table is its query ID; the
	 * connection keeps it so that its cleanup removes only the rows of its own queries.
	 */
	public void setInt(int parameterIndex, int x) throws SQLException
	{
		super.setInt(parameterIndex, x);
		// The match is on exact text: SQL starting "INSERT INTO XYF_FULL_TEXT_SEARCH_TEMP" with
		// setInt(1, 42) records 42, but the same insert in lower case or after leading spaces is
		// not recorded.
		if (parameterIndex == 1 && getSql() != null && getSql().startsWith("INSERT INTO " + FirebirdJDBCConnection.SEARCH_TEMP_TABLE_NAME))
			((FirebirdJDBCConnection) m_dbcon).addSearchQueryID(x);
	}

	protected JDBCResultSet wrapWithDatabaseSpecificResultSet(JDBCConnection p_dbcon, ResultSet p_rset)
	{
		return new FirebirdJDBCResultSet((FirebirdJDBCConnection) p_dbcon, p_rset);
	}
}
