/*
 * Wraps every SQL statement the access log needs against the XYF_LOGS table: inserting one row,
 * copying one file's rows under another file ID, deleting by file ID or by age, and two queries.
 * Each method works on a JDBCConnection supplied by the caller and issues no commit of its own.
 * The write methods close their statement in a finally block. The two queries return a
 * JDBCResultSetWrapper that holds the open statement and result set, closing them themselves only
 * when the query fails. Every SQLException is rethrown as InternalException carrying a code string
 * unique to its method.
 */
package com.bridelin.fileSystem.logger.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * this class provides access to the XYF_LOGS table
 */
public class AccessLogSql  {

    /**
     * Writes one row, binding the arguments to the 17 placeholders in column order, not in
     * parameter order. For example, p_fileID is the second argument but binds last, to FILE_ID.
     */
    public void addEntry(
		JDBCConnection p_dbcon,
		String p_fullPath,
		int p_fileID,
		int p_virtualServer,
		int p_revision,
		int p_userPrincipalID,
		String p_strUserID,
		String p_strUserLocation,
		String p_strDisplayName,
		String p_action,
		Timestamp p_rightNow,
		String p_IP,
		String p_extraInfo,
		long p_fileSize,
		int p_ownerPrincipalID,
		String p_strOwnerUserID,
		String p_strOwnerLocation,
		String p_strOwnerDisplayName) throws InternalException
	{	
        PreparedStatement l_stmt = null;

        try 
        {
            try
            {
                // The free-text columns (path, user IDs, display names, extra info) are bound
                // through the JDBCPreparedStatement UTF-8 setter, which requires the connection to
                // return that type. Location, action and IP address go through plain setString.
                l_stmt = p_dbcon.prepareStatement(
                    "INSERT INTO XYF_LOGS ("+
                        "FULL_PATH, "+
                        "VIRTUAL_SERVER, "+
                        "VERSION_ID, "+
                        "ACCESSING_PRINCIPAL_ID, "+
                        "ACCESSING_USER_ID, "+
                        "ACCESSING_LOCATION, "+
                        "ACCESSING_DISPLAY_NAME, "+
                        "LOG_ACTION, "+
                        "ACCESS_DATE, "+
                        "IP_ADDRESS, "+
                        "EXTRA_INFO, "+
                        "FILE_SIZE, "+
                        "OWNER_PRINCIPAL_ID, "+
                        "OWNER_USER_ID, "+
                        "OWNER_LOCATION, "+
                        "OWNER_DISPLAY_NAME, "+
                        "FILE_ID) "+
                        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                );

                ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_fullPath);
                l_stmt.setInt (2,p_virtualServer);
                l_stmt.setInt(3,p_revision);
                l_stmt.setInt(4,p_userPrincipalID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(5,p_strUserID);
                l_stmt.setString(6,p_strUserLocation);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(7,p_strDisplayName);
                l_stmt.setString(8,p_action);
                l_stmt.setTimestamp(9,p_rightNow);
                l_stmt.setString(10,p_IP);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(11,p_extraInfo);
                l_stmt.setLong(12,p_fileSize);
                l_stmt.setInt(13,p_ownerPrincipalID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(14,p_strOwnerUserID);
                l_stmt.setString(15,p_strOwnerLocation);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(16,p_strOwnerDisplayName);
                // FILE_ID is the 17th placeholder, matching its last place in the column list.
                l_stmt.setInt(17,p_fileID);

                l_stmt.execute();
            }
            finally {
                // guarantee resource deallocation
                if( l_stmt != null ) {
                    // Closing runs whether or not execute succeeded; an SQLException from close
                    // itself is also caught below and becomes an InternalException.
                    l_stmt.close(); l_stmt = null;
                }
            }
        } 
        catch (SQLException l_sqe) {
			throw new InternalException("AccessLogSql:80", l_sqe);
        }
    }//addEntry
    
    
    // copies all log entries of one file to another file ID
    public void copyEntries(
		JDBCConnection p_dbcon,
		int p_fromFileID,
		int p_toFileID) throws InternalException
	{
        PreparedStatement l_stmt = null;

        try 
        {
            try
            {
                // INSERT ... SELECT copies each source row server-side, replacing only FILE_ID
                // with a bound value. Because that placeholder appears in the select list before
                // the WHERE clause, it is parameter 1.
                l_stmt = p_dbcon.prepareStatement(
                    "INSERT INTO XYF_LOGS ("+
                        "FULL_PATH, "+
                        "VIRTUAL_SERVER, "+
                        "VERSION_ID, "+
                        "ACCESSING_PRINCIPAL_ID, "+
                        "ACCESSING_USER_ID, "+
                        "ACCESSING_LOCATION, "+
                        "ACCESSING_DISPLAY_NAME, "+
                        "LOG_ACTION, "+
                        "ACCESS_DATE, "+
                        "IP_ADDRESS, "+
                        "EXTRA_INFO, "+
                        "FILE_SIZE, "+
                        "OWNER_PRINCIPAL_ID, "+
                        "OWNER_USER_ID, "+
                        "OWNER_LOCATION, "+
                        "OWNER_DISPLAY_NAME, "+
                        "FILE_ID) "+
                        "SELECT FULL_PATH, VIRTUAL_SERVER, VERSION_ID, " +
                            "ACCESSING_PRINCIPAL_ID, ACCESSING_USER_ID, " +
                            "ACCESSING_LOCATION, ACCESSING_DISPLAY_NAME, " +
                            "LOG_ACTION, ACCESS_DATE, IP_ADDRESS, EXTRA_INFO, " +
                            "FILE_SIZE, OWNER_PRINCIPAL_ID, OWNER_USER_ID, OWNER_LOCATION, " +
                            "OWNER_DISPLAY_NAME, ? " +
                            "FROM XYF_LOGS WHERE FILE_ID = ?"
                );

                // Copying from file 7 to file 12 duplicates every row whose FILE_ID is 7 with
                // FILE_ID 12 and leaves the originals in place. A source file with no rows inserts
                // nothing and raises no error.
                l_stmt.setInt(1, p_toFileID);
                l_stmt.setInt(2, p_fromFileID);
                l_stmt.execute();
            }
            finally {
                // guarantee resource deallocation
                if( l_stmt != null ) {
                    l_stmt.close(); l_stmt = null;
                }
            }
        } 
        catch (SQLException l_sqe) {
			throw new InternalException("AccessLogSql:109", l_sqe);
        }
    }//copyEntries
    
    
    public void deleteLogEntriesByFileID(JDBCConnection p_dbcon, int p_fileID)
		throws InternalException
	{
		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement(
				  "DELETE FROM XYF_LOGS WHERE FILE_ID = ? "
				);

				l_stmt.setInt(1, p_fileID);
				// Removes every row for the file; an ID with no rows deletes nothing and does not
				// fail.
				l_stmt.execute();
			}
			finally {
				// guarantee resource deallocation
				if( l_stmt != null) {
					l_stmt.close(); l_stmt = null;
				}
			}
        } 
        catch (SQLException l_sqe) {
			throw new InternalException("AccessLogSql:124", l_sqe);
		}
    }//deleteLogEntriesByFileID
    
    
    public JDBCResultSetWrapper getLogEntries(
		JDBCConnection p_dbcon,
		int p_fileID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// Columns are read back in this order (VERSION_ID first, FULL_PATH last), and rows
			// come oldest first by ACCESS_DATE.
			l_stmt = p_dbcon.prepareStatement(
				"SELECT VERSION_ID, ACCESSING_PRINCIPAL_ID, "+
				"ACCESSING_USER_ID, "+
				"ACCESSING_LOCATION, ACCESSING_DISPLAY_NAME, "+
				"LOG_ACTION, ACCESS_DATE, IP_ADDRESS, EXTRA_INFO, "+
				"FILE_SIZE, OWNER_PRINCIPAL_ID, OWNER_USER_ID, OWNER_LOCATION, "+
				"OWNER_DISPLAY_NAME, FULL_PATH FROM XYF_LOGS "+
				"WHERE FILE_ID = ? ORDER BY ACCESS_DATE ASC"
			);

			l_stmt.setInt( 1, p_fileID );
			l_rset = l_stmt.executeQuery();
			// On success, the statement and result set stay open inside the wrapper, so the caller
			// becomes responsible for closing it.
			return( p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset ) );
		}
        catch (SQLException l_sqe) {
			// Close failures are swallowed so that the original query error, not a cleanup error,
			// is the one rethrown.
			try { if ( l_rset != null ) { l_rset.close(); } if ( l_stmt != null ) { l_stmt.close();} } catch ( SQLException l_sqe2 ) { }
			throw new InternalException("AccessLogSql:137", l_sqe);
		}
	}//getLogEntries
    
    
    public JDBCResultSetWrapper getLogEntryFileIDs(
		JDBCConnection p_dbcon,
		String p_fileFullPath,
		int p_virtualServer)
   		throws InternalException
    {
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// DISTINCT returns each file ID once, however many log rows share that path and
			// virtual server.
			l_stmt = p_dbcon.prepareStatement(
		  		"SELECT DISTINCT FILE_ID FROM XYF_LOGS "+
		  		"WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ? "
			);

			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_fileFullPath);
			l_stmt.setInt(2, p_virtualServer);
			l_rset = l_stmt.executeQuery();
			return( p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset ) );
		}
		catch (SQLException l_sqe)
		{
			try { if ( l_rset != null ) { l_rset.close(); } if ( l_stmt != null ) { l_stmt.close();} } catch ( SQLException l_sqe2 ) { }
			throw new InternalException("AccessLogSql:202", l_sqe);
		}
    }//getLogEntryFileIDs
    

	public void deleteEntries( JDBCConnection p_dbcon, Timestamp p_dateCutoff, VirtualServer p_virtualServer ) throws InternalException
	{
		PreparedStatement l_stmt = null;

		try
		{
			try
			{
				// The virtual-server condition is appended only when one is given. With null, rows
				// older than the cutoff are deleted across all virtual servers.
				l_stmt = p_dbcon.prepareStatement(
					"DELETE FROM XYF_LOGS WHERE ACCESS_DATE < ? " + (p_virtualServer != null ? "AND VIRTUAL_SERVER = ? " : "")
				);

				// The comparison is strict, so rows stamped exactly at the cutoff are kept.
				l_stmt.setTimestamp( 1, p_dateCutoff);
				if( p_virtualServer != null )
				{
					// Parameter 2 is bound only when its placeholder was added to the SQL, keeping
					// the bind count equal to the placeholder count.
					l_stmt.setInt( 2, p_virtualServer.getID() );
				}

				l_stmt.executeUpdate();
			}
			finally {
				// guarantee resource deallocation
				if( l_stmt != null ) {
					l_stmt.close(); l_stmt = null;
				}
			}
        } catch (SQLException l_sqe) {
			throw new InternalException("AccessLogSql:191", l_sqe);
        }
	}//deleteEntries


	static
	{
		// Runs once when the class is loaded, registering this class's identifier string with
		// ClassVersionCache.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/logger/sql/AccessLogSql.java#35 $");
	}
    
} // class
