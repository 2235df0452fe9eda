/*
 * Result set for a FirebirdJDBCConnection that turns an integer blob ID column into a FirebirdBlob
 * reading through that connection.
 */
package com.bridelin.common.dbConnect.firebird;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.DBBinaryObjectStorage;
import com.bridelin.common.dbConnect.JDBCResultSet;

import java.sql.ResultSet;
import java.sql.SQLException;

public class FirebirdJDBCResultSet extends JDBCResultSet
{
	static {
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/common/dbConnect/firebird/FirebirdJDBCResultSet.java,v 51.1 2005/12/28 22:28:25 devuser Exp $");
	}

	private FirebirdJDBCConnection m_dbcon;

	public DBBinaryObjectStorage getDBBinaryObjectStorage(int columnIndex) throws SQLException
	{
		// The column holds the object's ID, not its bytes; the blob queries its rows only when
		// asked.
		int l_blobID = m_rset.getInt(columnIndex);
		return new FirebirdBlob(m_dbcon, l_blobID);
	}

	protected FirebirdJDBCResultSet(FirebirdJDBCConnection p_dbcon, ResultSet p_rset)
	{
		super(p_rset);
		m_dbcon = p_dbcon;
	}
}
