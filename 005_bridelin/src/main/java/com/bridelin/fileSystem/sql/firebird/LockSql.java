/*
 * Firebird SQL that picks one lock whose EXPIRATION_DATE lies before a given time. It row-locks
 * that lock and hands back the statement and result set in one wrapper for the caller to read and
 * close.
 */
package com.bridelin.fileSystem.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class LockSql extends com.bridelin.fileSystem.sql.LockSql
{
	static {ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/sql/firebird/LockSql.java,v 51.2 2006/11/06 15:12:56 devuser Exp $");}


    public JDBCResultSetWrapper getExpiredLock(JDBCConnection p_dbcon, Timestamp p_rightNow) throws InternalException
    {
	PreparedStatement l_pstmt = null;
	ResultSet l_rset = null;
	try
	{
	    // Marks the connection as needing a commit, since the row lock taken below lasts until the
	    // transaction ends.
	    p_dbcon.setNeedToCommit(true);
	    l_pstmt = p_dbcon.prepareStatement("SELECT LOCK_ID FROM XYF_LOCKS WHERE EXPIRATION_DATE < ? ROWS 1 WITH LOCK ");
	    l_pstmt.setTimestamp(1, p_rightNow);
	    l_rset = l_pstmt.executeQuery();
	    return p_dbcon.getJDBCResultSetWrapper(l_pstmt, l_rset);
	}
	catch (SQLException e)
	{
	    // On failure the statement and result set are closed here; on success the returned wrapper
	    // owns them.
	    try
            {
                if (l_rset != null) l_rset.close();
                if (l_pstmt != null) l_pstmt.close();
            }
            catch (SQLException e1) {}
            throw new InternalException("LockSql:66", e);
	}
    }
}
