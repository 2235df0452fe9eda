/*
 * Creates, deletes and updates template access entries in XY_TEMPLATE_ACES. Each entry is keyed by
 * template ID and principal ID and holds four permission flags stored as 'Y' or 'N'. Each method
 * prepares one statement on the caller's connection, returns the row count from executeUpdate,
 * closes the statement in a finally block, and wraps any SQLException in an InternalException.
 */
package com.bridelin.storageServer.permissions.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * @version     $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/sql/AccessControlTemplateEntrySql.java#14 $
 */

public class AccessControlTemplateEntrySql {

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/sql/AccessControlTemplateEntrySql.java#14 $");
	}
		
	public int create(JDBCConnection p_dbcon, int p_templateID, int p_acePrincipalID,
	 	boolean p_readFlag, boolean p_writeFlag, boolean p_deleteFlag, boolean p_permissionFlag) 
	 	throws InternalException 
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
					"INSERT INTO XY_TEMPLATE_ACES " +
					"(TEMPLATE_ID, PRINCIPAL_ID, " +
					" READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG) " +
					" VALUES (?, ?, ?, ?, ?, ?) ");
				l_stmt.setInt(1, p_templateID);
				l_stmt.setInt(2, p_acePrincipalID);
				// The flags use the same 'Y'/'N' encoding as the update method, so rows written by
				// either method read back alike.
				l_stmt.setString(3, p_readFlag ? "Y" : "N");
				l_stmt.setString(4, p_writeFlag ? "Y" : "N");
				l_stmt.setString(5, p_deleteFlag ? "Y" : "N");
				l_stmt.setString(6, p_permissionFlag ? "Y" : "N");
				// Returns the inserted row count, which is 1 when the insert succeeds. A database
				// error surfaces as an InternalException instead of a count.
				return l_stmt.executeUpdate();
			}
			finally
			{
				if(l_rset!=null)
				{
					l_rset.close();
					l_rset=null;
				}
				if(l_stmt!=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("AccessControlTemplateEntrySql:75",l_sqe);
		}
	}
	
	public int delete(JDBCConnection p_dbcon, int p_templateID, int p_acePrincipalID) 
	 	throws InternalException 
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
					"DELETE FROM XY_TEMPLATE_ACES  WHERE TEMPLATE_ID = ?  AND PRINCIPAL_ID = ? ");
				l_stmt.setInt(1, p_templateID);
				l_stmt.setInt(2, p_acePrincipalID);
				// Returns the number of rows that matched both IDs. A result of 0 tells the caller
				// the principal had no entry in that template.
				return l_stmt.executeUpdate();
			}
			finally
			{
				if(l_rset!=null)
				{
					l_rset.close();
					l_rset=null;
				}
				if(l_stmt!=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("AccessControlTemplateEntrySql:105",l_sqe);
		}
	}
	
	public int update(JDBCConnection p_dbcon, int p_templateID, int p_principalID,
	 	boolean p_readFlag, boolean p_writeFlag, boolean p_deleteFlag, boolean p_permissionFlag) 
	 	throws InternalException 
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XY_TEMPLATE_ACES SET " + 
					" READ_FLAG = ?, " +
					" WRITE_FLAG = ?, " +
					" DELETE_FLAG = ?, " +
					" PERMISSION_FLAG = ? " +
					" WHERE " +
					" TEMPLATE_ID = ? " +
					" AND PRINCIPAL_ID = ? ");
				// Only the four flags are set here; the template and principal IDs serve as the
				// keys in the WHERE clause.
				l_stmt.setString(1, p_readFlag ? "Y" : "N");
				l_stmt.setString(2, p_writeFlag ? "Y" : "N");
				l_stmt.setString(3, p_deleteFlag ? "Y" : "N");
				l_stmt.setString(4, p_permissionFlag ? "Y" : "N");
				l_stmt.setInt(5, p_templateID);
				l_stmt.setInt(6, p_principalID);
				// A result of 0 means no entry exists to update. Unlike the file ACL writer, no
				// insert follows, so the caller must create the entry first.
				return l_stmt.executeUpdate();
			}
			finally
			{
				if(l_rset!=null)
				{
					l_rset.close();
				}
				if(l_stmt!=null)
				{
					l_stmt.close();
				}   
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("AccessControlTemplateEntrySql:142",l_sqe);
		}
	}

}
