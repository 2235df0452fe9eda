/*
 * Firebird SQL that keeps stored file sizes in step with recorded size offsets. removeExpired
 * deletes offset rows whose REQ_TIME is older than a cutoff. applyCommitted drains
 * XYF_SIZE_OFFSET_COMMITTED one row at a time: it locks the matching XYF_FILES row, adds the
 * offset to FILE_SIZE, deletes the offset from both offset tables, then commits or rolls back that
 * single row. Both methods run on the caller's connection and wrap SQL failures in
 * InternalException.
 */
package com.bridelin.fileSystem.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DirectorySizeManagerThreadSql extends com.bridelin.fileSystem.sql.DirectorySizeManagerThreadSql
{
    static {ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/sql/firebird/DirectorySizeManagerThreadSql.java,v 51.2 2006/11/30 17:29:25 devuser Exp $");}


    /**
     * Returns the number of deleted rows and does not commit, so the transaction stays with the
     * caller; a -913 error yields 0 instead of an exception.
     */
    public int removeExpired(JDBCConnection p_dbcon, Timestamp p_expiration) throws InternalException
    {
	PreparedStatement l_stmt = null;
	try
	{
	    try 
	    {
		l_stmt = p_dbcon.prepareStatement(
		    "DELETE " +
		    "FROM XYF_SIZE_OFFSET " +
		    "WHERE REQ_TIME < ? ");
		l_stmt.setTimestamp(1, p_expiration);

		return l_stmt.executeUpdate(); 

	    } finally {
		if (l_stmt != null) { l_stmt.close(); }
	    }

	} catch (SQLException l_se) {
	    if (l_se.getErrorCode() == -913) { return 0; } // transaction deadlock, skip cleanup
	    throw new InternalException("DirectorySizeManagerThreadSql:51", l_se);
	}
    }


    /**
     * Loops until the check query finds no row, and each pass commits or rolls back alone, so one
     * bad row loses only its own update.
     */
    public void applyCommitted(JDBCConnection p_dbcon) throws InternalException
    {
	PreparedStatement l_checkStmt = null;
	PreparedStatement l_lockStmt = null;
	PreparedStatement l_updateStmt = null;
	PreparedStatement l_del1Stmt = null;
	PreparedStatement l_del2Stmt = null;
	int l_fileID = 0;
	int l_offsetID = 0;
	long l_fileSize = 0;
	ResultSet l_checkRset = null;
	ResultSet l_lockRset = null;  
	// ROWS 1 fetches a single arbitrary row per pass; after a commit that row is gone, so the next
	// query returns a different one.
	String l_checkSql =   "SELECT OFFSET_ID, FILE_ID, FILE_SIZE " +
		              "FROM XYF_SIZE_OFFSET_COMMITTED " + 
		              "ROWS 1";
	String l_lockSql =    "SELECT FILE_ID " +
			      "FROM XYF_FILES " +
			      "WHERE FILE_ID = ? " + 
			      "WITH LOCK";
	String l_updateSql =  "UPDATE XYF_FILES " +
			      "SET FILE_SIZE = FILE_SIZE + ? " +
			      "WHERE FILE_ID = ?";
	String l_del1Sql =    "DELETE FROM XYF_SIZE_OFFSET " +
			      "WHERE OFFSET_ID = ?"; 
	String l_del2Sql =    "DELETE FROM XYF_SIZE_OFFSET_COMMITTED " +
			      "WHERE OFFSET_ID = ? " +
			      "AND FILE_ID = ? " +
			      "AND FILE_SIZE = ? ";
	try {
	    try {
		l_checkStmt = p_dbcon.prepareStatement(l_checkSql);
		l_lockStmt = p_dbcon.prepareStatement(l_lockSql);
		l_updateStmt = p_dbcon.prepareStatement(l_updateSql);
		l_del1Stmt = p_dbcon.prepareStatement(l_del1Sql);
		l_del2Stmt = p_dbcon.prepareStatement(l_del2Sql);

		while (true)
		{
		    l_checkRset = l_checkStmt.executeQuery();

		    if (!l_checkRset.next()) { 
			p_dbcon.rollback(); // release gap type locks
			break; 
		    }
		    
		    l_offsetID = l_checkRset.getInt(1);
		    l_fileID   = l_checkRset.getInt(2);
		    l_fileSize = l_checkRset.getLong(3);

		    // WITH LOCK takes a row lock on the file before its size changes, and the lock is held
		    // until the commit or rollback below ends it.
		    l_lockStmt.setInt(1, l_fileID);
		    l_lockRset = l_lockStmt.executeQuery();
		    if (l_lockRset.next()) { 
			l_lockRset.getInt(1);
			 //do nothing - just lock the row 
		    }

		    // Adds the signed offset to the stored size, for example FILE_SIZE 1000 with offset
		    // 250 gives 1250.
		    l_updateStmt.setLong(1, l_fileSize);
		    l_updateStmt.setInt(2, l_fileID);
		    l_updateStmt.execute();

		    try {

			l_del1Stmt.setInt(1,l_offsetID);
			l_del1Stmt.execute();

			// Matching on all three columns gives 0 rows when another transaction has already
			// applied and deleted this offset; the rollback then also undoes the size update, so
			// the offset is never added twice.
			l_del2Stmt.setInt(1,l_offsetID);
			l_del2Stmt.setInt(2,l_fileID);
			l_del2Stmt.setLong(3,l_fileSize);
			int l_count = l_del2Stmt.executeUpdate();
			if (l_count != 1) 
			{
			    // row already committed, process next record
			    p_dbcon.rollback();
			} else {
			    p_dbcon.commit();
			}
		    } catch (SQLException l_se) { 
			// Rolling back discards this row's changes; the loop then queries for the next row.
			if (l_se.getErrorCode() == -913) {  // transaction deadlock, skip record 
			    p_dbcon.rollback();
			} else {
			    throw l_se;
			}
		    }
		}
		
	    } finally {
		if (l_checkRset != null) { l_checkRset.close(); }
		if (l_lockRset  != null) { l_lockRset.close(); }
		if (l_checkStmt != null) { l_checkStmt.close(); }
		if (l_lockStmt  != null) { l_lockStmt.close(); }
		if (l_updateStmt!= null) { l_updateStmt.close(); }
		if (l_del1Stmt  != null) { l_del1Stmt.close(); }
		if (l_del2Stmt  != null) { l_del2Stmt.close(); }
	    }
	} catch (SQLException l_se) {
	    // make sure that XYF_FILES rows are unlocked after error
	    try { p_dbcon.rollback(); } catch (SQLException l_sqe2) { }
	    // The rollback above releases the locks taken in this pass; any failure of that rollback
	    // is ignored so the original SQLException is the one wrapped.
	    throw new InternalException("DirectorySizeManagerThreadSql:143", l_se);
	}
    }    
}
