/*
 * Folds recorded file-size offsets into file rows. Pending offsets sit in XYF_SIZE_OFFSET, and
 * offsets ready to apply sit in XYF_SIZE_OFFSET_COMMITTED. isNewWorkPending and the two count
 * methods only read these tables and roll back afterwards, and removeExpired deletes pending rows
 * older than a cutoff. applyCommitted drains the committed table into XYF_FILES.FILE_SIZE, one row
 * per transaction. Each method works on the caller's JDBCConnection, wraps SQLException in
 * InternalException, and takes its SQL from a protected getter that a subclass can override.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.util.CleanlyStoppableThread;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DirectorySizeManagerThreadSql {

    static {

        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/DirectorySizeManagerThreadSql.java#32 $");

    }

    /**
     * Returns true when there is a pending offset older than p_expiration or any committed offset
     * at all. The UNION with LIMIT 1 gives at most one row, so the answer is whether next() finds
     * a row, and no column is read.
     */
    public boolean isNewWorkPending(JDBCConnection p_dbcon, Timestamp p_expiration) throws InternalException {

        PreparedStatement l_checkStmt = null;
        ResultSet l_rset = null;
        String l_checkSql = getPendingWorkExistsStatement();
        
        try {

            try {

                l_checkStmt = p_dbcon.prepareStatement(l_checkSql);
                l_checkStmt.setTimestamp(1, p_expiration);
                l_rset = l_checkStmt.executeQuery();

                return l_rset.next();
                
            } finally {

                // Ends the read transaction that the query opened, on success and on failure
                // alike, before the result set and statement are closed.
                p_dbcon.rollback();

                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
                if (l_checkStmt != null) {
                    l_checkStmt.close();
                    l_checkStmt = null;
                }

            }

        } catch (SQLException l_se) {

            // Rolls back again after a failure and ignores that rollback's own error, so the
            // original SQLException is the one that gets wrapped.
            try {
                p_dbcon.rollback();
            } catch (SQLException l_sqe2) {}

            throw new InternalException("DirectorySizeManagerThreadSql:61", l_se);

        }

    }
    
    /**
     * COUNT yields one row even for an empty table, so the return of 0 is only a fallback for when
     * no row comes back.
     */
    public long getOffsetTableSize(JDBCConnection p_dbcon) throws InternalException {
        
        PreparedStatement l_checkStmt = null;
        ResultSet l_rset = null;
        
        try {
            
            try {
                
                l_checkStmt = p_dbcon.prepareStatement(getOffsetTableSizeSQL());
                l_rset = l_checkStmt.executeQuery();
                
                if (l_rset.next()) {
                    return l_rset.getLong(1);
                }
                
                return 0;
                
            } finally {
                
                p_dbcon.rollback();
                
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
                if (l_checkStmt != null) {
                    l_checkStmt.close();
                    l_checkStmt = null;
                }
                
            }
            
        } catch (SQLException l_se) {
            
            try {
                p_dbcon.rollback();
            } catch (SQLException l_sqe2) {}
            
            throw new InternalException("DirectorySizeManagerThreadSql:103", l_se);
            
        }
        
    }
    
    public long getOffsetCommittedTableSize(JDBCConnection p_dbcon) throws InternalException {
        
        PreparedStatement l_checkStmt = null;
        ResultSet l_rset = null;
        
        try {
            
            try {
                
                l_checkStmt = p_dbcon.prepareStatement(getOffsetCommittedTableSizeSQL());
                l_rset = l_checkStmt.executeQuery();
                
                if (l_rset.next()) {
                    return l_rset.getLong(1);
                }
                
                return 0;
                
            } finally {
                
                p_dbcon.rollback();
                
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
                if (l_checkStmt != null) {
                    l_checkStmt.close();
                    l_checkStmt = null;
                }
                
            }
            
        } catch (SQLException l_se) {
            
            try {
                p_dbcon.rollback();
            } catch (SQLException l_sqe2) {}
            
            throw new InternalException("DirectorySizeManagerThreadSql:133", l_se);
            
        }
        
    }

    /**
     * Deletes pending offsets whose REQ_TIME is before p_expiration and returns how many were
     * removed. Unlike the reading methods, it neither commits nor rolls back, so the caller's
     * transaction decides whether the delete is kept.
     */
    public int removeExpired(JDBCConnection p_dbcon, Timestamp p_expiration) throws InternalException {

        PreparedStatement l_stmt = null;

        try {

            try {

                l_stmt = p_dbcon.prepareStatement(getRemoveStatement());
                l_stmt.setTimestamp(1, p_expiration);

                return l_stmt.executeUpdate();

            } finally {

                if (l_stmt != null)
                    l_stmt.close();

            }

        } catch (SQLException l_se) {

            throw new InternalException("DirectorySizeManagerThreadSql:51", l_se);

        }

    }

    /**
     * Applies committed offsets one at a time, lowest OFFSET_ID first, until the table is empty or
     * p_stoppable stops running, and returns how many were applied. Each row gets its own commit,
     * so rows already applied stay applied if a later row fails. Example: committed row (7, 42,
     * 1024) adds 1024 to FILE_SIZE of file 42, deletes pending offset 7 and committed row 7,
     * commits, and raises the return value to 1.
     */
    public long applyCommitted(JDBCConnection p_dbcon, CleanlyStoppableThread p_stoppable) throws InternalException {

        PreparedStatement l_stmt1 = null;
        PreparedStatement l_stmt2 = null;
        PreparedStatement l_checkStmt = null;
        int l_fileID = 0;
        int l_offsetID = 0;
        long l_fileSize = 0L;
        long l_rowProcessed = 0L;
        ResultSet l_rset = null;

        String l_checkSql = getCheckStatement();
        String l_updateSql1 = getUpdateStatement(); 
        String l_updateSql2 = getDeleteStatement();

        try {

            try {

                l_checkStmt = p_dbcon.prepareStatement(l_checkSql);

                l_stmt1 = p_dbcon.prepareStatement(l_updateSql1);
                l_stmt2 = p_dbcon.prepareStatement(l_updateSql2);

                while (true) {

                    // The check query is rerun on every pass because the previous pass deleted the
                    // row it returned, so the next lowest OFFSET_ID comes up.
                    l_rset = l_checkStmt.executeQuery();
                    
                    // Stopping is checked only once a row is found. Rows left when the thread
                    // stops remain in the table for a later call.
                    if (l_rset.next() &&
                        p_stoppable.isRunning()) {

                        // Get the next offset row
                        //    int:OFFSET_ID, int:FILE_ID, long:FILE_SIZE
                        l_offsetID = l_rset.getInt(1);
                        l_fileID = l_rset.getInt(2);
                        l_fileSize = l_rset.getLong(3);

                        // Apply offset to the file row
                        // XYF_FILES row is locked after the following statement
                        // Do not change the order of the update statements            
                        l_stmt1.setLong(1, l_fileSize);              // This is the size offset
                        l_stmt1.setInt(2, l_fileID);                 // This is the fileID       
                        l_stmt1.setInt(3, l_offsetID);               // This is the offset row to delete

                        // Apply offset to DB
                        l_stmt1.execute();

                        // Delete the committed offset row
                        l_stmt2.setInt(1, l_offsetID);
                        l_stmt2.setInt(2, l_fileID);
                        l_stmt2.setLong(3, l_fileSize);                    
                        // The committed row is matched on id, file and size together, so a row
                        // that was changed or removed since the check query gives a count other
                        // than 1.
                        int l_count = l_stmt2.executeUpdate();
                        
                        // With exactly one row deleted, the size update, the pending-row delete
                        // and this delete are committed together. Any other count rolls all three
                        // back, leaving FILE_SIZE unchanged for that pass.
                        if (l_count == 1) {
                            l_rowProcessed++;
                            p_dbcon.commit();
                        } else {
                            p_dbcon.rollback();
                        }

                    } else {

                        // Cleanly exit
                        p_dbcon.rollback();

                        return l_rowProcessed;

                    }

                }

            } finally {

                if (l_rset != null)
                    l_rset.close();

                if (l_stmt1 != null)
                    l_stmt1.close();

                if (l_stmt2 != null)
                    l_stmt2.close();

                if (l_checkStmt != null)
                    l_checkStmt.close();


            }

        } catch (SQLException l_se) {

            // Discards a partly applied row, whose update and delete were not yet committed,
            // before the error is wrapped.
            try {
                p_dbcon.rollback();
            } catch (SQLException l_sqe2) {}

            throw new InternalException("DirSizeMgrThrdSql:109", l_se);

        }

    }

    protected String getOffsetTableSizeSQL() {
        return "SELECT COUNT(OFFSET_ID) FROM XYF_SIZE_OFFSET";
    }

    protected String getOffsetCommittedTableSizeSQL() {
        return "SELECT COUNT(OFFSET_ID) FROM XYF_SIZE_OFFSET_COMMITTED";
    }

    /**
     * A pending offset counts as work only once it is older than the bound cutoff, while any
     * committed row counts regardless of its age.
     */
    protected String getPendingWorkExistsStatement() {
        return "SELECT 1 FROM XYF_SIZE_OFFSET WHERE REQ_TIME < ? UNION SELECT 1 FROM XYF_SIZE_OFFSET_COMMITTED LIMIT 1";
    }
    
    /**
     * The column order matches the getInt and getLong reads in applyCommitted.
     */
    protected String getCheckStatement() {
        return "SELECT OFFSET_ID, FILE_ID, FILE_SIZE FROM XYF_SIZE_OFFSET_COMMITTED ORDER BY OFFSET_ID LIMIT 1; ";
    }

    protected String getUpdateStatement() {

        // Applies the size offset to the file row and deletes the matching pending offset row.
        return "UPDATE XYF_FILES SET FILE_SIZE = FILE_SIZE + ? WHERE FILE_ID = ?; DELETE FROM XYF_SIZE_OFFSET WHERE OFFSET_ID = ?; ";
    }

    protected String getDeleteStatement() {

        // The work is committed only if this statement deletes exactly one row.
        return "DELETE FROM XYF_SIZE_OFFSET_COMMITTED WHERE OFFSET_ID = ? AND FILE_ID = ? AND FILE_SIZE = ? ";
    }

    /**
     * Uses a strict less-than test, so a row whose REQ_TIME equals the cutoff is kept.
     */
    protected String getRemoveStatement() {

        return "DELETE FROM XYF_SIZE_OFFSET WHERE REQ_TIME < ? ";
    }
}
