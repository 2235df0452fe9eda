/*
 * Wraps a raw JDBC result set for PostgreSQL so that a column holding an integer id can be read as
 * binary storage, returned as a PostgresqlBlob bound to the connection saved at construction.
 */
package com.bridelin.common.dbConnect.postgresql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class PostgresqlJDBCResultSet extends JDBCResultSet
{
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/dbConnect/postgresql/PostgresqlJDBCResultSet.java#10 $");
	}



	private PostgresqlJDBCConnection m_dbcon;


	public DBBinaryObjectStorage getDBBinaryObjectStorage(int columnIndex) throws SQLException
	{
		// JDBC getInt returns 0 for SQL NULL, so a null column still yields a PostgresqlBlob with
		// id 0 rather than null.
		int l_blobID = m_rset.getInt(columnIndex);
		return new PostgresqlBlob(m_dbcon, l_blobID);
	}



	protected PostgresqlJDBCResultSet(PostgresqlJDBCConnection p_dbcon, ResultSet p_rset)
	{
		super(p_rset);
		m_dbcon = p_dbcon;
	}
}
