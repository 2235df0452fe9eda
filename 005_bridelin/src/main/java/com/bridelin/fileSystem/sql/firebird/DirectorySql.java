/*
 * Firebird SQL that locks a directory and its whole subtree. It selects with WITH LOCK every
 * XYF_FILES row whose URL on the given virtual server is the directory itself or lies below it. It
 * then fetches each row so each one gets locked, and the locks last until the caller ends the
 * transaction.
 */
package com.bridelin.fileSystem.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DirectorySql extends com.bridelin.fileSystem.sql.DirectorySql
{
    static {ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/sql/firebird/DirectorySql.java,v 51.3 2006/11/06 15:12:56 devuser Exp $");}



    public void lockDBDepthInfinity(JDBCConnection p_dbcon, int p_vsID, String p_directoryName) 
	throws InternalException
    {
	PreparedStatement l_stmt = null;
	ResultSet l_rset = null;
	
	try 
	{ 
	    try {

		l_stmt = p_dbcon.prepareStatement(
		    "SELECT FILE_ID " +
		    "FROM  XYF_FILES " +
		    "WHERE FILE_ID IN " + 
		    " (SELECT FILE_ID  " +
		    "FROM XYF_URLS XU " +
		    "WHERE VIRTUAL_SERVER = ? " + 
		    "AND (XU.FULL_PATH = ? " +
		    "OR (XU.FULL_PATH >= (? || '/') AND XU.FULL_PATH < (? || '0')))) " +
		    "WITH LOCK ");

		l_stmt.setInt(1, p_vsID);
		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_directoryName);
		((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_directoryName);
		((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_directoryName);
		
		l_rset = l_stmt.executeQuery();

		// The values are read only so that every selected row is fetched and so locked.
		while (l_rset.next())
		{
		    l_rset.getInt(1);
		    // Do Nothing - Just lock the rows !!!!!!!!!!!!!!
		}
	    } 
	    finally  
	    { 
		if (l_rset != null)  { l_rset.close(); }
		if (l_stmt != null)  { l_stmt.close(); }
	    }
		
	}
	catch (SQLException l_se)
	{
	    throw new InternalException("DirectorySql:65", l_se);
	}

    }

}
