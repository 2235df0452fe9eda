/*
 * Read-only queries over the server group tables. Each method prepares a statement, binds the
 * group name where one is needed, and executes it. On success the statement and open result set
 * are handed to a JDBCResultSetWrapper from the connection and left open for the caller to read
 * and close. On SQLException, whatever was opened is closed, close failures are ignored, and the
 * original error is rethrown as an InternalException with a code unique to the method.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class AdminSql
{
	static
	{
  	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/sql/AdminSql.java#23 $");
  }

	////////////////////////////////////////////////////////////////
	//Constructor
	////////////////////////////////////////////////////////////////
	
	/**
	 *Constructor
	 */
	public AdminSql()
	{
	}
	
	////////////////////////////////////////////////////////////////
	//getServerGroup(p_dbcon,name)
	////////////////////////////////////////////////////////////////
	
	public JDBCResultSetWrapper getServerGroup(JDBCConnection p_dbcon, String p_name) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// getVarcharStmtParam supplies the parameter text for GROUP_NAME; it must hold exactly
			// one marker, because only index 1 is bound below.
			String l_sql = "SELECT GROUP_NAME FROM XY_SERVER_GROUPS WHERE GROUP_NAME = " + p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.GROUP_NAME);
			l_stmt=p_dbcon.prepareStatement(l_sql);
			l_stmt.setString(1,p_name);
			l_rset=l_stmt.executeQuery();

			// Not closed here: from now on the wrapper holds both the statement and the result
			// set.
			return (p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset));
		}
		catch (SQLException l_sqe)
		{
			// Closes in reverse order of opening; an error from a close is dropped so that the
			// original SQLException is the one reported.
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)
			{
			}
			throw new com.bridelin.common.InternalException("AdminSql:5",l_sqe);
		}
	}
	
	////////////////////////////////////////////////////////////////
	//getServerGroups(p_dbcon)
	////////////////////////////////////////////////////////////////
	
	public JDBCResultSetWrapper getServerGroups(JDBCConnection p_dbcon) throws InternalException
	{
		// Takes no parameters and returns a single column of group names, sorted by name.
		String l_sql = "SELECT GROUP_NAME FROM XY_SERVER_GROUPS ORDER BY GROUP_NAME";
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			l_stmt=p_dbcon.prepareStatement(l_sql);
			l_rset=l_stmt.executeQuery();

			return (p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset));
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)
			{
			}
			throw new com.bridelin.common.InternalException("AdminSql:10",l_sqe);
		}
	}
	
	////////////////////////////////////////////////////////////////
	//getServerParameters(p_dbcon,groupName)
	////////////////////////////////////////////////////////////////
	
	public JDBCResultSetWrapper getServerParameters(JDBCConnection p_dbcon, String p_groupName) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// Returns one group's name/value pairs sorted by parameter name; an unknown group
			// gives an empty result, not an error.
			String l_sql = "SELECT PARAMETER_NAME, PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS WHERE GROUP_NAME = "
                   + p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.GROUP_NAME)
                   + " ORDER BY PARAMETER_NAME ";
			l_stmt=p_dbcon.prepareStatement(l_sql);
			l_stmt.setString(1,p_groupName);
			l_rset=l_stmt.executeQuery();

			return (p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset));
		}
		catch (SQLException l_sqe)
		{
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe2)
			{
			}
			throw new com.bridelin.common.InternalException("AdminSql:20",l_sqe);
		}
	}
}
