/*
 * Deletes, overlays and overwrites file revisions on Firebird by changing the blob reference
 * counts, the version rows and the delete history together. Each method first runs a SELECT ...
 * WITH LOCK on the XYF_BLOBS rows it will change and reads the whole cursor. It then runs one
 * EXECUTE BLOCK on the same connection. The block lowers REF_COUNT on the blobs that lose a
 * reference, marks a blob 'D' and nulls its DIGEST through CASE tests on REF_COUNT, then records,
 * removes or repoints version rows. No method commits or rolls back, so the caller of the
 * connection sets the transaction boundaries.
 */
package com.bridelin.fileSystem.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.installer.databases.firebird.FirebirdTableHandler;
import com.bridelin.storageServer.tables.XYF_DELETE_HISTORY;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Firebird form of the generic RevisionSql. Every method binds its JDBC parameters by position
 * into the input parameters declared at the head of an EXECUTE BLOCK, and the block body refers to
 * them by name, so the setter order must follow the declaration order.
 */
public class RevisionSql extends com.bridelin.fileSystem.sql.RevisionSql
{
    static { ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/sql/firebird/RevisionSql.java,v 51.4 2007/01/05 20:41:05 blind Exp $"); }
    
    /**
     * Only the revision with the specified version is deleted.
     */
    public boolean deleteRevision(JDBCConnection p_dbcon, Timestamp p_deletionDate, int p_deletingUser,
                                                        int p_fileID, int p_version, String p_fullPath,
                                                        int p_virtualServerID) throws InternalException
    {
        // Both statements and the result set are declared outside the inner try so its finally can
        // close whichever of them were opened before a failure.
        PreparedStatement l_lockStmt = null,l_stmt = null;
        ResultSet l_rset = null;
        try {
            // The inner try/finally only releases resources. The outer catch turns any
            // SQLException, including one thrown by close(), into an InternalException.
            try {
                //sql statement for locking in a sane order
                l_lockStmt = p_dbcon.prepareStatement("SELECT BLOB_ID FROM XYF_BLOBS WHERE BLOB_ID IN ( SELECT BLOB_ID FROM XYF_FILE_VERSIONS   WHERE FILE_ID = ? and VERSION = ? ) ORDER BY BLOB_ID WITH LOCK ");
                // The lock covers only the blobs referenced by this one version of the file. A
                // version with no rows locks nothing, and the block below then changes zero rows.
                l_lockStmt.setInt(1,p_fileID);
                l_lockStmt.setInt(2,p_version);
                l_rset = l_lockStmt.executeQuery();
                // Firebird's WITH LOCK locks rows as they are fetched, so the cursor is read to
                // the end. The value read is thrown away; only the fetch matters.
                while(l_rset.next()){
                    l_rset.getInt(1);
                }
                
                l_stmt = p_dbcon.prepareStatement(new StringBuffer().
                        append("EXECUTE BLOCK ( ").
                        append(" P_FILE_ID INTEGER = ?, ").
                        append(" P_VERSION INTEGER = ?, ").
                        append(" P_FULL_PATH ").append(FirebirdTableHandler.getDataType(XYF_DELETE_HISTORY.FULL_PATH)).append(" = ?, ").
                        append(" P_VIRTUAL_SERVER_ID INTEGER = ?, ").
                        append(" P_DELETION_DATE TIMESTAMP = ?, ").
                        append(" P_DELETING_USER INTEGER = ? ").
                        append(") ").
                        append("AS BEGIN ").
                        append("UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1, ").
                        append(" BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, ").
                        append(" DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END ").
                        append("WHERE BLOB_ID IN (SELECT BLOB_ID ").
                        append("                  FROM XYF_FILE_VERSIONS ").
                        append("                  WHERE FILE_ID = :P_FILE_ID AND VERSION = :P_VERSION); ").     
                        append("INSERT INTO XYF_DELETE_HISTORY ").
                        append("(FILE_VERSION_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER, ").
                        append(" REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, ").
                        append(" BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME) ").
                        append(" SELECT V.FILE_VERSION_ID, V.FILE_ID, ").
                        append("  :P_FULL_PATH, :P_VIRTUAL_SERVER_ID, ").
                        append("  V.VERSION, :P_DELETION_DATE, B.BLOB_SIZE, :P_DELETING_USER, ").
                        append("  B.BLOB_ID, B.STORAGE_LOCATION, ").
                        append("  B.STORAGE_FILENAME ").
                        append(" FROM XYF_FILE_VERSIONS V, XYF_BLOBS B ").
                        append(" WHERE V.BLOB_ID = B.BLOB_ID ").
                        append("  AND V.FILE_ID = :P_FILE_ID AND V.VERSION = :P_VERSION; ").
                        append("DELETE FROM XYF_FILE_VERSIONS WHERE FILE_ID = :P_FILE_ID AND VERSION = :P_VERSION; ").
                        append("DELETE FROM XYF_PROPERTIES WHERE PROPERTY_OWNER_TYPE = ").append(0).
                        append(" AND PROPERTY_OWNER_ID = :P_FILE_ID AND VERSION_NUMBER = :P_VERSION; ").
                        append("DELETE FROM XYF_INDEXED_PROPERTIES WHERE PROPERTY_OWNER_TYPE = ").append(0).
                        append(" AND PROPERTY_OWNER_ID = :P_FILE_ID AND VERSION_NUMBER = :P_VERSION; ").
                        append("END").toString());
                
                // Positions follow the block header: 1 P_FILE_ID, 2 P_VERSION, 3 P_FULL_PATH
                // (bound just below through the UTF-8 setter, which needs the connection to hand
                // back a JDBCPreparedStatement or the cast fails), 4 P_VIRTUAL_SERVER_ID, 5
                // P_DELETION_DATE, 6 P_DELETING_USER. Inside the block the blob update and the
                // history INSERT both read XYF_FILE_VERSIONS, so they must run before that row is
                // deleted. Otherwise no blob would be decremented and no history row written.
                l_stmt.setInt(1,p_fileID);
                l_stmt.setInt(2,p_version);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(3,p_fullPath);
                l_stmt.setInt(4,p_virtualServerID);
                l_stmt.setTimestamp(5,p_deletionDate);
                l_stmt.setInt(6,p_deletingUser);
                l_stmt.execute();
            } finally {
                if(l_rset!= null){l_rset.close();l_rset= null;}
                if(l_lockStmt!= null){l_lockStmt.close();l_lockStmt= null;}
                if(l_stmt!= null){l_stmt.close();l_stmt= null;}
            }
            // true is returned whenever no SQLException occurs, even if the file ID and version
            // matched no row and every statement in the block changed nothing.
            return true;
        } catch (SQLException l_sqe){
            // The string tag only labels where the wrapped SQLException came from.
            throw new InternalException("RevisionSql:142",l_sqe);
        }
    }
    
    /**
     * Deletes all revisions for this file.
     */
    public void deleteRevisions(JDBCConnection p_dbcon, Timestamp p_deletionDate,
                                                            int p_deletingUser, int p_fileID, String p_fullPath,
                                                            int p_virtualServerID) throws InternalException
    {
        // Same lock-then-block pattern as deleteRevision, but it covers every version of the file
        // at once instead of one.
        PreparedStatement l_lockStmt = null,l_stmt = null;
        ResultSet l_rset = null;
        try {
            try {
                //sql statement for locking in a sane order
                l_lockStmt = p_dbcon.prepareStatement("SELECT BLOB_ID FROM XYF_BLOBS WHERE BLOB_ID IN ( SELECT BLOB_ID FROM XYF_FILE_VERSIONS   WHERE FILE_ID = ?) ORDER BY BLOB_ID WITH LOCK ");
                // Only the file ID filters the lock, so it takes every blob referenced by any
                // version of the file, in BLOB_ID order.
                l_lockStmt.setInt(1,p_fileID);
                l_rset = l_lockStmt.executeQuery();
                while(l_rset.next()){
                    l_rset.getInt(1);
                }
                
                //firebird procedure
                l_stmt = p_dbcon.prepareStatement(new StringBuffer().
                        append("EXECUTE BLOCK (").
                        append("P_FILE_ID INTEGER = ?, ").
                        append(" P_FULL_PATH ").append(FirebirdTableHandler.getDataType(XYF_DELETE_HISTORY.FULL_PATH)).append(" = ?,").
                        append(" P_VIRTUAL_SERVER_ID INTEGER = ?, ").
                        append(" P_DELETION_DATE TIMESTAMP = ?,").
                        append(" P_DELETING_USER INTEGER = ? ) ").
                        append("AS BEGIN ").
                        append("UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - ").
                        append("   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = :P_FILE_ID), ").
                        append("                     BLOB_STATE = CASE WHEN REF_COUNT <= ").
                        append("   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = :P_FILE_ID) ").
                        append("              THEN 'D' ELSE BLOB_STATE END, ").
                        append("                     DIGEST = CASE WHEN REF_COUNT <= ").
                        append("   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = :P_FILE_ID) ").
                        append("              THEN NULL ELSE DIGEST END ").
                        append(" WHERE BLOB_ID IN (SELECT BLOB_ID ").
                        append(" FROM XYF_FILE_VERSIONS ").
                        append(" WHERE FILE_ID = :P_FILE_ID); ").        
                        append("INSERT INTO XYF_DELETE_HISTORY ").
                        append("(FILE_VERSION_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER, ").
                        append(" REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, ").
                        append(" BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME ").
                        append(") SELECT V.FILE_VERSION_ID, V.FILE_ID, ").
                        append(" :P_FULL_PATH, :P_VIRTUAL_SERVER_ID, ").
                        append(" V.VERSION, :P_DELETION_DATE, B.BLOB_SIZE, :P_DELETING_USER, ").
                        append(" B.BLOB_ID, B.STORAGE_LOCATION, ").
                        append(" B.STORAGE_FILENAME ").
                        append(" FROM XYF_FILE_VERSIONS V, XYF_BLOBS B ").
                        append(" WHERE V.BLOB_ID = B.BLOB_ID ").
                        append(" AND V.FILE_ID = :P_FILE_ID; ").
                        append("DELETE FROM XYF_FILE_VERSIONS WHERE FILE_ID = :P_FILE_ID;").
                        append("END ").toString()
                    );
                
                // The block built above subtracts from each blob the number of this file's version
                // rows that point at it, not 1. For example, a blob with REF_COUNT 4 that three
                // versions of this file share drops to 1. BLOB_STATE and DIGEST are changed when
                // REF_COUNT is at most that same count. Binding order: 1 P_FILE_ID, 2 P_FULL_PATH,
                // 3 P_VIRTUAL_SERVER_ID, 4 P_DELETION_DATE, 5 P_DELETING_USER. Every history row
                // gets the same path, server, date and user, and REVISION is taken from each
                // version row.
                l_stmt.setInt(1,p_fileID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_fullPath);
                l_stmt.setInt(3,p_virtualServerID);
                l_stmt.setTimestamp(4, p_deletionDate);
                l_stmt.setInt(5, p_deletingUser);
                // One execute does the decrement, the history insert and the deletion of all the
                // file's version rows. The history INSERT comes before the DELETE because it joins
                // the version rows the DELETE removes.
                l_stmt.execute();
            } finally {
                if(l_rset!=null){l_rset.close();l_rset=null;}
                if(l_lockStmt!=null){l_lockStmt.close();l_lockStmt=null;}
                if(l_stmt != null) {l_stmt.close();l_stmt= null;}   
            }
        }catch (SQLException l_sqe){
            // The method returns nothing, so success means only that no SQLException was raised.
            throw new InternalException("RevisionSql:172",l_sqe);
        }
    }
    
    
    /**
     * Replaces the contents of the specified revision by changing the blob_ID
     * Decrement the refcount on the old blob.
    */
    public void overlayRevision(JDBCConnection p_dbcon, int p_revID, int p_creatingUser,
            Timestamp p_creationDate, int p_blobID, int p_oldBlobID) throws InternalException {
        
        // Replaces a revision's content in place: the version row keeps its FILE_VERSION_ID and
        // gets a new blob, date and creator.
        PreparedStatement l_lockStmt = null,l_stmt = null;
        ResultSet l_rset = null;
        
        try {
            try {
                // Only the old blob row is locked, so no ORDER BY is needed. The old blob ID comes
                // from the caller, not from the version row, so the caller must pass the blob that
                // p_revID currently points at or the wrong blob is decremented.
                l_lockStmt = p_dbcon.prepareStatement("SELECT BLOB_ID FROM XYF_BLOBS WHERE BLOB_ID = ? WITH LOCK");
                l_lockStmt.setInt(1,p_oldBlobID);
                l_rset = l_lockStmt.executeQuery();
                while(l_rset.next()){
                    l_rset.getInt(1);
                }
                //firebird procedure
                l_stmt = p_dbcon.prepareStatement(new StringBuffer().
                        append("EXECUTE BLOCK (P_OLD_BLOB_ID INTEGER = ?, ").
                        append(" P_CREATION_DATE TIMESTAMP = ?, ").
                        append(" P_CREATING_USER INTEGER = ?, ").
                        append(" P_BLOB_ID INTEGER = ?, ").
                        append(" P_REV_ID INTEGER = ?) ").
                        append("AS BEGIN ").
                        append("UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1, ").
                        append("        BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, ").
                        append("        DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END ").
                        append(" WHERE BLOB_ID = :P_OLD_BLOB_ID; ").   
                        append("UPDATE XYF_FILE_VERSIONS ").
                        append(" SET CREATION_DATE = :P_CREATION_DATE, ").
                        append("     CREATED_BY    = :P_CREATING_USER, ").
                        append("     BLOB_ID       = :P_BLOB_ID ").
                        append("WHERE FILE_VERSION_ID = :P_REV_ID; ").
                        append("END ").toString());
                // Binding order: 1 P_OLD_BLOB_ID, 2 P_CREATION_DATE, 3 P_CREATING_USER, 4
                // P_BLOB_ID, 5 P_REV_ID. The block lowers the old blob's REF_COUNT by 1 and
                // repoints the version row by FILE_VERSION_ID. It does not change the REF_COUNT of
                // p_blobID.
                l_stmt.setInt(1,p_oldBlobID);
                l_stmt.setTimestamp(2,p_creationDate);
                l_stmt.setInt(3,p_creatingUser);
                l_stmt.setInt(4,p_blobID);
                l_stmt.setInt(5,p_revID);
                // Both updates run in one statement on the caller's connection, so they fall in
                // the same transaction as the row lock taken above.
                l_stmt.execute();
            }
            finally{
                if(l_rset!=null){l_rset.close();l_rset=null;}
                if(l_lockStmt!=null){l_lockStmt.close();l_lockStmt=null;}
                if(l_stmt!=null){l_stmt.close();l_stmt=null;}
            }
        }catch(SQLException l_sqe){
            // Wraps any failure from preparing, binding, executing or closing.
            throw new InternalException("RevisionSql:310",l_sqe);
        }
    }
    
    
    /**
     * Records the current revision in the delete history, decrements the refcount
     * on the old blob and points the latest revision at the new blob.
    */
    public void overwriteRevision(JDBCConnection p_dbcon, int p_user, Timestamp p_date,
                                                        int p_fileID, String p_fullPath,
                                                        int p_newfileVersionID, int p_latestFileVersion,
                                                        int p_virtualServerID, int p_blobID,
                                                        int p_oldBlobID) throws InternalException
    {
        // Keeps the latest version number but gives its row a new FILE_VERSION_ID and blob, after
        // copying the old contents into the delete history.
        PreparedStatement l_lockStmt = null, l_stmt = null;
        ResultSet l_rset = null;
        try {
            try {
                // As in overlayRevision, the caller supplies the old blob ID, and only that row is
                // locked.
                l_lockStmt = p_dbcon.prepareStatement("SELECT BLOB_ID FROM XYF_BLOBS WHERE BLOB_ID = ? WITH LOCK");
                l_lockStmt.setInt(1,p_oldBlobID);
                l_rset = l_lockStmt.executeQuery();
                while(l_rset.next()){
                    l_rset.getInt(1);
                }
                //firebird procedure
                l_stmt = p_dbcon.prepareStatement(new StringBuffer().
                        append("EXECUTE BLOCK  ").
                        append("(P_FULLPATH ").append(FirebirdTableHandler.getDataType(XYF_DELETE_HISTORY.FULL_PATH)).append(" = ?,").
                        append(" P_VIRTUALSERVERID INTEGER = ?, ").
                        append(" P_LATESTFILEVERSION INTEGER = ?, ").
                        append(" P_DATE  TIMESTAMP = ?, ").
                        append(" P_USER INTEGER = ?, ").
                        append(" P_FILEID INTEGER = ?, ").
                        append(" P_NEWFILEVERSIONID INTEGER = ?, ").
                        append(" P_BLOBID INTEGER = ?, ").
                        append(" P_OLDBLOBID INTEGER = ?)").
                        append(" AS BEGIN ").
                        append("UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1, ").
                        append("     BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, ").
                        append("     DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END ").
                        append(" WHERE BLOB_ID = :P_OLDBLOBID; ").    
                        append("INSERT INTO XYF_DELETE_HISTORY ").
                        append("     (FILE_VERSION_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER, ").
                        append("     REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, ").
                        append("     BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME) ").
                        append("     SELECT V.FILE_VERSION_ID, V.FILE_ID, ").
                        append("     :P_FULLPATH, :P_VIRTUALSERVERID, :P_LATESTFILEVERSION, :P_DATE, B.BLOB_SIZE, :P_USER, ").
                        append("     B.BLOB_ID, B.STORAGE_LOCATION, ").
                        append("     B.STORAGE_FILENAME ").
                        append("     FROM XYF_FILE_VERSIONS V, XYF_BLOBS B ").
                        append(" WHERE V.BLOB_ID = B.BLOB_ID ").
                        append("     AND V.FILE_ID = :P_FILEID AND V.VERSION = :P_LATESTFILEVERSION; ").
                        append("UPDATE XYF_FILE_VERSIONS SET FILE_VERSION_ID = :P_NEWFILEVERSIONID , ").
                        append("     CREATION_DATE = :P_DATE, ").
                        append("     CREATED_BY    = :P_USER, ").
                        append("     BLOB_ID       = :P_BLOBID ").
                        append(" WHERE FILE_ID = :P_FILEID AND ").
                        append("     VERSION = :P_LATESTFILEVERSION; ").
                        append(" END ").toString());
                
                ((JDBCPreparedStatement) l_stmt).setUTF8String(1,p_fullPath);
                // Parameter 1, the full path, is bound on the line above. The rest follow the
                // header: 2 server, 3 latest version, 4 date, 5 user, 6 file ID, 7 new version ID,
                // 8 new blob, 9 old blob. The history INSERT has to read the version row before
                // the final UPDATE, because that UPDATE overwrites FILE_VERSION_ID and BLOB_ID.
                // The insert therefore records the old ID and the old blob's size and storage
                // location. P_DATE serves both as the deletion date in the history row and as the
                // new creation date.
                l_stmt.setInt(2,p_virtualServerID);
                l_stmt.setInt(3,p_latestFileVersion);
                l_stmt.setTimestamp(4, p_date);
                l_stmt.setInt(5, p_user);
                l_stmt.setInt(6, p_fileID);
                l_stmt.setInt(7, p_newfileVersionID);
                l_stmt.setInt(8, p_blobID);
                l_stmt.setInt(9, p_oldBlobID);
                // If no row matches the file ID and p_latestFileVersion, the INSERT and the final
                // UPDATE change nothing, but the old blob is still decremented because that
                // statement filters only on P_OLDBLOBID.
                l_stmt.execute();
            }finally {
                if(l_rset!=null){l_rset.close();l_rset=null;}
                if(l_lockStmt!=null){l_lockStmt.close();l_lockStmt=null;}
                if(l_stmt!=null){l_stmt.close();l_stmt=null;}
            }
        }catch(SQLException l_sqe){
            // The SQLException is kept as the cause of the InternalException.
            throw new InternalException("RevisionSql:405",l_sqe);
        }
    }
    
    
    /**
     * Points the file version at a new blob, decrements the refcount on the old
     * blob and updates the file size when the version is the latest one.
     */
    public void setBlobID(JDBCConnection p_dbcon, int p_fileVersionID, int p_blobID)
               throws InternalException
    {
        // Repoints one version row to another blob. The blob being replaced is found from the row
        // itself rather than passed in.
        PreparedStatement l_lockStmt = null,l_stmt = null;
        ResultSet l_rset = null;
        try {
            try {
                // Locks the blob the version currently references, before the block moves the
                // version away from it.
                l_lockStmt = p_dbcon.prepareStatement("SELECT BLOB_ID FROM XYF_BLOBS WHERE BLOB_ID IN " + "(SELECT BLOB_ID FROM XYF_FILE_VERSIONS                   " + "WHERE FILE_VERSION_ID = ?) WITH LOCK");
                l_lockStmt.setInt(1,p_fileVersionID);
                l_rset = l_lockStmt.executeQuery();
                while(l_rset.next()){
                    // The row is fetched only so that Firebird applies the lock.
                    l_rset.getInt(1);
                }
                
                l_stmt = p_dbcon.prepareStatement(new StringBuffer().
                        append("EXECUTE BLOCK ").
                        append("(P_FILE_VERSION_ID INTEGER = ?, P_BLOB_ID INTEGER = ?) ").
                        append("AS BEGIN ").
                        append("  UPDATE XYF_BLOBS ").
                        append("     SET REF_COUNT = REF_COUNT - 1, ").
                        append("     BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, ").
                        append("     DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END ").
                        append("  WHERE BLOB_ID IN (SELECT BLOB_ID ").
                        append("                      FROM XYF_FILE_VERSIONS XFV ").
                        append("                     WHERE XFV.FILE_VERSION_ID = :P_FILE_VERSION_ID); ").  
                        append("  UPDATE XYF_FILE_VERSIONS SET BLOB_ID = :P_BLOB_ID ").
                        append("  WHERE FILE_VERSION_ID = :P_FILE_VERSION_ID; ").  
                        append("  UPDATE XYF_FILES ").
                        append("     SET FILE_SIZE = (SELECT BLOB_SIZE FROM XYF_BLOBS ").
                        append("                      WHERE BLOB_ID = :P_BLOB_ID) ").
                        append("  WHERE FILE_ID IN ").
                        append("   (SELECT XF.FILE_ID FROM XYF_FILE_VERSIONS XFV, XYF_FILES XF ").
                        append("     WHERE XFV.FILE_ID = XF.FILE_ID AND ").
                        append("                  XFV.VERSION = XF.LATEST_VERSION AND ").
                        append("                  XFV.FILE_VERSION_ID = :P_FILE_VERSION_ID); ").   
                        append("END").toString());
                    
                // Positions: 1 P_FILE_ID... correction: 1 P_FILE_VERSION_ID, 2 P_BLOB_ID. The blob
                // decrement looks up the current BLOB_ID through the version row, so it must come
                // before the UPDATE that repoints it. The file-size update fires only when the
                // version's VERSION equals its file's LATEST_VERSION. For example, a file with
                // LATEST_VERSION 3 takes the new BLOB_SIZE when version 3's row is changed, but
                // not for version 2, where the subquery matches no file. The new blob's REF_COUNT
                // is not raised here.
                l_stmt.setInt(1, p_fileVersionID);
                l_stmt.setInt(2, p_blobID);
                // An unknown file version ID makes every statement in the block change zero rows.
                l_stmt.execute();
            }finally {
                if(l_rset != null){l_rset.close();l_rset=null;}
                if(l_lockStmt!=null){ l_lockStmt.close();l_lockStmt=null;}
                if(l_stmt != null){ l_stmt.close();l_stmt =null;}
            }
        } catch(SQLException l_sqle){
            // Any SQL failure, including one while closing, reaches the caller as an
            // InternalException.
            throw new InternalException("RevisionSql:474",l_sqle);
        }
    }
}
