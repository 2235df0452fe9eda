/*
 * Makes PostgreSQL prepared statements produce PostgreSQL result sets: the
 * wrapWithDatabaseSpecificResultSet override wraps each raw JDBC result set in
 * PostgresqlJDBCResultSet and passes it through applyTimeToDie before returning it.
 */
package com.bridelin.common.dbConnect.postgresql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PostgresqlJDBCPreparedStatement extends JDBCPreparedStatement
{

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/postgresql/PostgresqlJDBCPreparedStatement.java#25 $");
	}


	public PostgresqlJDBCPreparedStatement(PreparedStatement p_stmt, String p_sql, JDBCConnection p_dbcon)
	{
		super(p_stmt, p_sql, p_dbcon);
	}


	protected JDBCResultSet wrapWithDatabaseSpecificResultSet(JDBCConnection p_dbcon, ResultSet p_rset)
	{
		// The cast requires the connection to be a PostgresqlJDBCConnection; any other
		// JDBCConnection subclass throws ClassCastException here.
		return applyTimeToDie(new PostgresqlJDBCResultSet((PostgresqlJDBCConnection) p_dbcon, p_rset));
	}
}
