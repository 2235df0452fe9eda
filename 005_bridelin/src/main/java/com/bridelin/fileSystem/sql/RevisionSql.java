/*
 * Stores and reads file revisions. Each revision is a row in XYF_FILE_VERSIONS that points at a
 * row in XYF_BLOBS, and deletions are recorded in XYF_DELETE_HISTORY. Every method takes a
 * caller-supplied JDBCConnection, prepares one statement, binds its parameters by position, and
 * wraps any SQLException in an InternalException with a tag string. Deleting or repointing a
 * revision lowers the old blob's REF_COUNT, and once the last reference is gone it marks the blob
 * 'D' and nulls its DIGEST, so blob rows act as shared, reference-counted content. Several methods
 * send semicolon-separated statements in one execute call, and their order matters because later
 * statements remove or change rows that earlier ones join on. The query methods hand the open
 * statement and result set to a JDBCResultSetWrapper.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Has no fields, so one instance can serve any number of calls, and no method here commits or
 * rolls back the connection it is given.
 */
public class RevisionSql {

    static {
        // Runs once, when the class is loaded, and registers the class's identifier string with
        // ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/RevisionSql.java#46 $");
    }

    /**
     * Inserts one revision row: p_revID becomes the FILE_VERSION_ID key and p_version the per-file
     * VERSION number. VER_COMMENT always starts as NULL until setComment fills it, and the blob's
     * REF_COUNT is not changed here.
     */
    public void createRevision(JDBCConnection p_dbcon, int p_fileID, int p_version, int p_revID, int p_creatingUser, int p_blobID, Timestamp p_creationDate) throws InternalException {

        PreparedStatement l_stmt = null;

        try {
            try {
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_FILE_VERSIONS " +
                                                        "(FILE_ID, VERSION, FILE_VERSION_ID, CREATION_DATE, " +
                                                        "CREATED_BY, BLOB_ID, VER_COMMENT) " +
                                                        "VALUES (?,?,?,?,?,?, NULL)");

                // Binding follows placeholder order, not argument order, so the creation date is
                // the fourth value although it is the last argument.
                l_stmt.setInt(1, p_fileID);
                l_stmt.setInt(2, p_version);
                l_stmt.setInt(3, p_revID);
                l_stmt.setTimestamp(4, p_creationDate);
                l_stmt.setInt(5, p_creatingUser);
                l_stmt.setInt(6, p_blobID);

                l_stmt.execute();
            } finally{
                // The statement is closed in finally whether execute succeeds or throws; an
                // SQLException raised by close() itself also reaches the outer catch and is
                // wrapped the same way.
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt=null;
                }
            }
        } catch(java.sql.SQLException l_sqe){
            // The original SQLException is passed on as the cause of the InternalException.
            throw new InternalException("RevisionSql:20", l_sqe);
        }

    }

    /**
     * Delete the File Versions entry and its properties, decrease the ref on the blobs table and
     * make an entry in the history table.
     */
    public boolean deleteRevision(JDBCConnection p_dbcon, Timestamp p_deletionDate, int p_deletingUser, int p_fileID, int p_version, String p_fullPath, int p_virtualServerID) throws InternalException {

        PreparedStatement l_stmt = null;

        try {
            try {

                // The five statements run in sequence, and their order matters. The blob decrement
                // and the history insert both join through the XYF_FILE_VERSIONS row that the
                // first DELETE removes, so running that DELETE earlier would leave REF_COUNT
                // unchanged and write no history row. The CASE tests read REF_COUNT before the
                // update: a blob at 1 ends at 0 with state 'D' and a null DIGEST, while a blob at
                // 3 just drops to 2.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1, " +
                                                "        BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, " +
                                                "        DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END " +
                                                " FROM XYF_FILE_VERSIONS XFV WHERE XFV.BLOB_ID = XYF_BLOBS.BLOB_ID AND " +
                                                " XFV.FILE_ID = ? AND XFV.VERSION = ?; " +
                                                "INSERT INTO XYF_DELETE_HISTORY " +
                                                "(FILE_VERSION_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER, " +
                                                " REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, " +
                                                " BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME ) " +
                                                " SELECT V.FILE_VERSION_ID, V.FILE_ID,  ?, ?, " +
                                                " V.VERSION, ?, B.BLOB_SIZE, ?, " +
                                                " B.BLOB_ID, B.STORAGE_LOCATION, " +
                                                " B.STORAGE_FILENAME " +
                                                " FROM XYF_FILE_VERSIONS V, XYF_BLOBS B " +
                                                " WHERE     V.BLOB_ID = B.BLOB_ID " +
                                                " AND V.FILE_ID = ? AND V.VERSION = ?; " +
					   "DELETE FROM XYF_FILE_VERSIONS WHERE FILE_ID = ? AND VERSION = ?; " +
					   "DELETE FROM XYF_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = ? AND VERSION_NUMBER = ?; " +
					   "DELETE FROM XYF_INDEXED_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = ? AND VERSION_NUMBER = ?; ");

                // Placeholders are numbered across the whole text, 14 in all: two for the update,
                // six for the history insert and two for each of the three deletes.
                int ii=1;

                //update sql
                l_stmt.setInt(ii++, p_fileID);
                l_stmt.setInt(ii++, p_version);

                //insert into history table sql
                ((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_fullPath);
                // After FULL_PATH, these fill VIRTUAL_SERVER, DELETION_DATE and
                // DELETING_PRINCIPAL_ID; FILE_SIZE and the storage columns are copied from the
                // blob row by the SELECT.
                l_stmt.setInt(ii++, p_virtualServerID);
                l_stmt.setTimestamp(ii++, p_deletionDate);
                l_stmt.setInt(ii++, p_deletingUser);
                // These two restrict the copied SELECT to the single version being deleted.
                l_stmt.setInt(ii++, p_fileID);
                l_stmt.setInt(ii++, p_version);

                //delete from versions table
                l_stmt.setInt(ii++,p_fileID);
                l_stmt.setInt(ii++,p_version);

                //delete from non index properties table
                l_stmt.setInt(ii++,p_fileID);
                // Only property rows whose owner type is 0 in the SQL text are matched, with the
                // file id as owner and the version as VERSION_NUMBER.
                l_stmt.setInt(ii++,p_version);

                //delete from indexed properties table
                l_stmt.setInt(ii++,p_fileID);
                l_stmt.setInt(ii++,p_version);

                // One execute call sends all five statements.
                l_stmt.execute();
		    } finally{
			    if(l_stmt != null){
				    l_stmt.close();
				    l_stmt=null;
			    }
		    }
        } catch(java.sql.SQLException l_sqe){
		    throw new InternalException("RevisionSql:174", l_sqe);
	    }

        // Returns true whenever execute finishes; an SQL failure surfaces as InternalException
        // rather than false. A file id and version with no rows also returns true, because every
        // statement simply affects nothing.
        return true;
    }

    /**
     * Gets a list of version IDs of a file.
     */
    public JDBCResultSetWrapper getVersionIDs(JDBCConnection p_dbcon, int p_fileID) throws InternalException{
        PreparedStatement l_stmt = null;
        java.sql.ResultSet l_rset = null;

        try{
            // Newest first: versions 1, 2 and 5 come back as 5, 2, 1, and a file with no revisions
            // gives an empty result rather than an error.
            l_stmt = p_dbcon.prepareStatement("SELECT VERSION FROM XYF_FILE_VERSIONS WHERE FILE_ID = ? ORDER BY VERSION DESC");
            l_stmt.setInt(1, p_fileID);
            l_rset =  l_stmt.executeQuery();

            // On success, the statement and result set are left open inside the wrapper; this
            // method closes them only when a failure occurs.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

        } catch(java.sql.SQLException l_sqe){
            // Close errors are swallowed so that the original SQLException is the one reported.
            try{if(l_rset != null) l_rset.close();} catch(java.sql.SQLException l_sqe2){}
            try{if(l_stmt != null) l_stmt.close();}catch(java.sql.SQLException l_sqe2){}
            throw new InternalException("RevisionSql:200", l_sqe);
        }
    }


    /**
     * Will find the latest version number whose value is earlier than "p_curVersion".
     */
    public JDBCResultSetWrapper getPrevVersion(JDBCConnection p_dbcon, int p_fileID, int p_curVersion) throws InternalException {

        PreparedStatement l_stmt = null;
        java.sql.ResultSet l_rset = null;

        try{

            // MAX over no matching rows still yields one row holding NULL. For versions 1, 2 and
            // 5, p_curVersion 5 gives 2 and p_curVersion 1 gives NULL, so a caller has to test for
            // SQL NULL rather than for an empty result.
            l_stmt = p_dbcon.prepareStatement("SELECT MAX(VERSION) " +
                                                "FROM XYF_FILE_VERSIONS " +
                                                "WHERE FILE_ID = ? AND VERSION < ?");
            l_stmt.setInt(1,p_fileID);
            l_stmt.setInt(2,p_curVersion);
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

        } catch(java.sql.SQLException l_sqe){

            if(l_rset != null){
                try{l_rset.close();} catch(java.sql.SQLException l_sqe2){}
            }

            if(l_stmt != null){
                try{l_stmt.close();} catch(java.sql.SQLException l_sqe2){}
            }

            throw new InternalException("RevisionSql:222", l_sqe);
        }

    }


    /**
     * Will determine if a revision exists in the database.
     * Returns true if the revision exists.  False, otherwise.
     */
    public boolean isRevisionValid(JDBCConnection p_dbcon, int p_fileID, int p_version) throws InternalException {

        PreparedStatement l_stmt = null;
        java.sql.ResultSet l_rset = null;
        // Starts as false, so a null result set counts as no revision.
        boolean l_bValid = false;

	    try{

            try{
                l_stmt = p_dbcon.prepareStatement("SELECT VERSION FROM XYF_FILE_VERSIONS " +
                                                    " WHERE FILE_ID = ? " +
                                                    "     AND VERSION = ?");
                l_stmt.setInt(1, p_fileID);
                l_stmt.setInt(2, p_version);

                l_rset = l_stmt.executeQuery();

                if(l_rset != null){
                    // next() only reports whether at least one row matched; the row's contents are
                    // never read.
                    l_bValid = l_rset.next();
                }

                // The return value is fixed before finally runs, so closing the result set and
                // statement afterwards does not change it.
                return l_bValid;
            } finally{
                // The result set is closed before the statement that produced it.
                if(l_rset != null){
                    l_rset.close();
                    l_rset=null;
                }

                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt=null;
                }
            }

        } catch(java.sql.SQLException l_sqe){
            throw new InternalException("RevisionSql:318", l_sqe);
        }

    }


    /**
     * Delete the File Versions entries, decrease the ref on the blobs table and
     * make an entry in the history table for every single revision.
     */
    public void deleteRevisions(JDBCConnection p_dbcon, Timestamp p_deletionDate, int p_deletingUser, int p_fileID, String p_fullPath, int p_virtualServerID) throws InternalException {

       PreparedStatement l_stmt = null;

       try {
        try {
            // Removes every revision of a file at once. Each blob's REF_COUNT drops by the number
            // of this file's versions that use it, counted by the correlated COUNT subquery. The
            // same subquery, compared against the pre-update REF_COUNT, decides 'D' and the null
            // DIGEST. For example, blob 7 used by three versions with REF_COUNT 3 ends at 0 and
            // becomes 'D'; with REF_COUNT 5 it ends at 2 and keeps its state. The DELETE comes
            // last because the update and the history insert both join on the version rows.
            l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - " +
                                        "   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV " +
                                        "WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = ?), " +
                                        "                      BLOB_STATE = CASE WHEN REF_COUNT <= " +
                                        "   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV " +
                                        "WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = ?) " +
                                        "              THEN 'D' ELSE BLOB_STATE END, " +
                                        "                      DIGEST = CASE WHEN REF_COUNT <= " +
                                        "   (SELECT COUNT(-1) FROM XYF_FILE_VERSIONS XV " +
                                        "WHERE XV.BLOB_ID = XYF_BLOBS.BLOB_ID AND XV.FILE_ID = ?) " +
                                        "              THEN NULL ELSE DIGEST END " +
                                        " FROM XYF_FILE_VERSIONS XFV " +
                                        " WHERE XYF_BLOBS.BLOB_ID = XFV.BLOB_ID " +
                                        " AND FILE_ID=?;" +
                                        "INSERT INTO XYF_DELETE_HISTORY (FILE_VERSION_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER, " +
                                        " REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, " +
                                        " BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME ) " +
                                        "SELECT V.FILE_VERSION_ID, V.FILE_ID,  ?, ?, " +
                                        " V.VERSION, ?, B.BLOB_SIZE, ?, " +
                                        " B.BLOB_ID, B.STORAGE_LOCATION, " +
                                        " B.STORAGE_FILENAME " +
                                        " FROM XYF_FILE_VERSIONS V, XYF_BLOBS B " +
                                        " WHERE V.BLOB_ID = B.BLOB_ID " +
                                        " AND V.FILE_ID = ?; " +
										"DELETE FROM XYF_FILE_VERSIONS WHERE FILE_ID = ?;");



            // Ten placeholders: four file ids for the update (three subqueries plus the outer
            // filter), five values for the history insert and one file id for the delete.
            int ii=1;

            //update sql
            l_stmt.setInt(ii++, p_fileID);
            l_stmt.setInt(ii++, p_fileID);
            l_stmt.setInt(ii++, p_fileID);

            l_stmt.setInt(ii++, p_fileID);

            //insert into history table sql
            ((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_fullPath);
            // History gets one row per version, and all of them share the same path, server, date
            // and deleting user.
            l_stmt.setInt(ii++, p_virtualServerID);
            l_stmt.setTimestamp(ii++, p_deletionDate);
            l_stmt.setInt(ii++, p_deletingUser);
            // Limits the history SELECT to this file; REVISION comes from each row's own
            // V.VERSION.
            l_stmt.setInt(ii++, p_fileID);

            //delete from versions table
            l_stmt.setInt(ii++, p_fileID);

            l_stmt.execute();
        } finally{
            if(l_stmt != null){
                l_stmt.close();
                l_stmt=null;
            }
        }


    } catch(java.sql.SQLException l_sqe){
        throw new InternalException("RevisionSql:50", l_sqe);
    }

}

    /**
     * Populate revision with all content
     */
    public JDBCResultSetWrapper populateFromDB(JDBCConnection p_dbcon, int p_fileID, int p_revisionID) throws InternalException {

        PreparedStatement l_stmt = null;
        java.sql.ResultSet l_rset = null;

        String l_revisionSQL;
        // A p_revisionID of -1 selects the latest revision: a subquery takes the place of the
        // version value. Its CASE turns a NULL MAX (a file with no versions) into 0, so such a
        // file matches nothing unless a version 0 is stored.
        if(p_revisionID == -1){
            l_revisionSQL = "(SELECT CASE WHEN MAX(XFV2.VERSION) IS NULL THEN 0 ELSE MAX(XFV2.VERSION) END " +
                            "FROM XYF_FILE_VERSIONS XFV2 WHERE XFV2.FILE_ID = ?)";
        }
        else{
            l_revisionSQL = "?";
        }

        try{

            // The version comparison is appended as text, but both variants hold exactly one
            // placeholder, so parameter 2 exists either way. The join to XYF_BLOBS means a version
            // whose blob row is missing is not returned.
            l_stmt = p_dbcon.prepareStatement("SELECT XFV.FILE_VERSION_ID, XFV.CREATION_DATE, XFV.CREATED_BY, XFV.VERSION, "+
                                    "XFV.BLOB_ID, XB.BLOB_SIZE, XB.DATA, XB.STORAGE_STATE, " +
                                    "XB.STORAGE_DATE, XB.STORAGE_LOCATION, XB.STORAGE_FILENAME,"+
                                    "XB.TEMPORARY_STORAGE_LOCATION, XB.TEMPORARY_STORAGE_FILENAME,"+
                                    "XB.DIGEST, XFV.VER_COMMENT, XB.REF_COUNT, XB.BLOB_STATE, "+
                                    "XB.RECOVER_DATE, XFV.LIFECYCLE_STATE, XB.VIRUSSCAN_DATE "+
                                    "FROM XYF_FILE_VERSIONS XFV, " +
                                    "XYF_BLOBS XB WHERE XFV.FILE_ID = ? " +
                                    "AND XFV.BLOB_ID = XB.BLOB_ID AND XFV.VERSION = "+l_revisionSQL);

            l_stmt.setInt(1, p_fileID);

            if(p_revisionID == -1){
                // In the latest-revision form, parameter 2 sits inside the subquery and takes the
                // file id a second time.
                l_stmt.setInt(2, p_fileID);
            }
            else{
                l_stmt.setInt(2, p_revisionID);
            }

            l_rset = l_stmt.executeQuery();

            // As in the other queries, the statement and result set stay open inside the wrapper
            // on success.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

        } catch(java.sql.SQLException l_sqe){

            try{
                if(l_rset != null){
                    l_rset.close();
                }

                if(l_stmt != null){
                    l_stmt.close();
                }
            } catch(java.sql.SQLException l_sqe2){
            }

            throw new InternalException("RevisionSql:90", l_sqe);

        }
    }

    /**
     * Populate revision without blob
     */
    public JDBCResultSetWrapper populateFromDBWithoutBlob (JDBCConnection p_dbcon, int p_fileID, int p_revisionID) throws InternalException {

        PreparedStatement l_stmt = null;
        java.sql.ResultSet l_rset = null;

        try{
            // Keeps the same 20 column positions as populateFromDB, with 0 or NULL in place of
            // every XYF_BLOBS column. There is no join to XYF_BLOBS, so its DATA column is never
            // fetched.
            l_stmt = p_dbcon.prepareStatement("SELECT XFV.FILE_VERSION_ID, XFV.CREATION_DATE, XFV.CREATED_BY, XFV.VERSION, "+
                                "XFV.BLOB_ID, 0, NULL, NULL, " +
                                "NULL, NULL, NULL,"+
                                "NULL, NULL,"+
                                "NULL, XFV.VER_COMMENT, NULL, NULL, "+
                                "NULL, XFV.LIFECYCLE_STATE, NULL "+
                                "FROM XYF_FILE_VERSIONS XFV " +
                                "WHERE XFV.FILE_ID = ? " +
                                "AND XFV.VERSION = ?");

            l_stmt.setInt(1, p_fileID);
            // p_revisionID is used as given; -1 has no special meaning here and would only match a
            // stored version -1.
            l_stmt.setInt(2, p_revisionID);

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

        } catch(java.sql.SQLException l_sqe){

            try{
                if(l_rset != null){
                    l_rset.close();
                }

                if(l_stmt != null){
                    l_stmt.close();
                }
            } catch(java.sql.SQLException l_sqe2){
            }

            throw new InternalException("RevisionSql:404", l_sqe);

        }
    }



    /**
     * Replaces the content of an existing revision in place. The old blob loses one reference, and
     * the version row found by FILE_VERSION_ID is repointed at p_blobID with a new date and user.
     * Its VERSION and FILE_VERSION_ID stay the same, no history row is written, and the new blob's
     * REF_COUNT is not changed here.
     */
    public void overlayRevision(JDBCConnection p_dbcon, int p_revID, int p_creatingUser, Timestamp p_creationDate, int p_blobID, int p_oldBlobID) throws InternalException {

        PreparedStatement l_stmt = null;

        try {
		    try{

			    // The decrement targets p_oldBlobID directly rather than through a join, so it
			    // applies whatever blob the version row currently points at. A blob with REF_COUNT
			    // 1 becomes 'D' with a null DIGEST.
			    l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1, " +
                                    "        BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, " +
                                    "        DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END " +
                                    " WHERE BLOB_ID = ?; " +
                                    "UPDATE XYF_FILE_VERSIONS " +
                                    " SET CREATION_DATE = ?, " +
                                    "     CREATED_BY    = ?, " +
                                    "     BLOB_ID       = ? " +
                                    "WHERE FILE_VERSION_ID = ?; ");

                //update XYF_BLOB's ref count
                l_stmt.setInt(1,p_oldBlobID);

			    //update creation date for version
			    l_stmt.setTimestamp(2, p_creationDate);

			    //update who created it
			    l_stmt.setInt(3, p_creatingUser);

			    //update the blob
			    l_stmt.setInt(4, p_blobID);

			    // now the where clause
			    l_stmt.setInt(5,p_revID);

			    l_stmt.execute();
		    } finally{
			    if(l_stmt != null){
				    l_stmt.close();
				    l_stmt=null;
			    }
		    }
	    } catch(java.sql.SQLException l_sqe){
            throw new InternalException("RevisionSql:504", l_sqe);
        }

    }

    /**
     * This query is actually a combination of a delete / create / overlay operations.
     */
    public void overwriteRevision(JDBCConnection p_dbcon, int p_user, Timestamp p_date, int p_fileID, String p_fullPath, int p_newfileVersionID, int p_latestFileVersion, int p_virtualServerID, int p_blobID, int p_oldBlobID) throws InternalException {

        PreparedStatement l_stmt = null;

        try {
            try {

                // Three statements run in order: release the old blob, archive the latest revision
                // into history, then reuse the same FILE_ID and VERSION row for new content under
                // a new FILE_VERSION_ID. The history INSERT must run before the final UPDATE
                // because it reads BLOB_SIZE and the storage columns through V.BLOB_ID, which that
                // UPDATE replaces with p_blobID.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1, " +
                                    "     BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, " +
                                    "     DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END " +
                                    " WHERE BLOB_ID = ?; " +
                                    "INSERT INTO XYF_DELETE_HISTORY " +
                                    "     (FILE_VERSION_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER, " +
                                    "     REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, " +
                                    "     BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME) " +
                                    "     SELECT V.FILE_VERSION_ID, V.FILE_ID,  " +
                                    "     ?, ?, ?, ?, B.BLOB_SIZE, ?, " +
                                    "     B.BLOB_ID, B.STORAGE_LOCATION, " +
                                    "     B.STORAGE_FILENAME " +
                                    "     FROM XYF_FILE_VERSIONS V, XYF_BLOBS B " +
                                    " WHERE V.BLOB_ID = B.BLOB_ID " +
                                    "     AND V.FILE_ID = ? AND V.VERSION = ?; " +
                                    "UPDATE XYF_FILE_VERSIONS SET FILE_VERSION_ID = ?, " +
                                    "     CREATION_DATE = ?, " +
                                    "     CREATED_BY    = ?, " +
                                    "     BLOB_ID       = ? " +
                                    " WHERE FILE_ID = ? AND " +
                                    "     VERSION = ?; ");

                // to update XYF_BLOB ref (or remove)
                l_stmt.setInt(1, p_oldBlobID);
                // to insert into history table
                ((JDBCPreparedStatement)l_stmt).setUTF8String(2,p_fullPath);
                // Parameter 4 fills REVISION from p_latestFileVersion rather than from the joined
                // row; the number is the same because parameter 8 restricts the SELECT to that
                // version.
                l_stmt.setInt(3, p_virtualServerID);
                l_stmt.setInt(4,p_latestFileVersion);
                l_stmt.setTimestamp(5,p_date);
                l_stmt.setInt(6,p_user);
                l_stmt.setInt(7,p_fileID);
                l_stmt.setInt(8,p_latestFileVersion);

                //version information
                l_stmt.setInt(9,p_newfileVersionID);
                // The same p_date serves as the history DELETION_DATE and the new CREATION_DATE,
                // and p_user as both the deleting and the creating principal.
                l_stmt.setTimestamp(10, p_date);
                l_stmt.setInt(11,p_user);
                l_stmt.setInt(12, p_blobID);
                //'where' part
                l_stmt.setInt(13,p_fileID);
                // There are 14 placeholders in all. The final WHERE matches on FILE_ID and VERSION
                // because FILE_VERSION_ID itself is being replaced.
                l_stmt.setInt(14,p_latestFileVersion);

                l_stmt.execute();
            } finally{
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt=null;
                }
            }
        } catch(java.sql.SQLException l_sqe){
            throw new InternalException("RevisionSql:422", l_sqe);
        }
    }

    /**
     * Changes the version number of a file version.
     **/
    public void update(JDBCConnection p_dbcon, int p_fileID, int p_oldVer, int p_newVer) throws InternalException {

        PreparedStatement l_stmt = null;

        try {
		    try{

                // There is no existence check: if no row has p_oldVer, nothing changes and no
                // error arises. Property rows keyed by VERSION_NUMBER are not renumbered here.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILE_VERSIONS SET VERSION = ? WHERE FILE_ID = ? AND VERSION = ? ");
                // The new version comes first in placeholder order, ahead of the file id and the
                // old version in the WHERE clause.
                l_stmt.setInt(1,p_newVer );
                l_stmt.setInt(2, p_fileID);
                l_stmt.setInt(3, p_oldVer);

                l_stmt.execute();

		    } finally{
			    if(l_stmt != null){
				    l_stmt.close();
				    l_stmt=null;
			    }
		    }
	    } catch(java.sql.SQLException l_sqe){
            throw new InternalException("RevisionSql:504", l_sqe);
        }
    }

    /**
     * Sets the file version's descriptive comment.
     */
    public void setComment(JDBCConnection p_dbcon, int p_fileVerID,String p_strComment) throws InternalException{

        PreparedStatement l_stmt = null;

        try {
		    try{

			    // Keyed by FILE_VERSION_ID, not by file id and version number.
			    l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILE_VERSIONS "+
                                                 " SET VER_COMMENT = ? "+
                                                 "WHERE FILE_VERSION_ID = ? ");

			    ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_strComment);
			    // The comment is bound with setUTF8String through the JDBCPreparedStatement cast
			    // above, so the connection must return statements of that type or a
			    // ClassCastException is thrown.
			    l_stmt.setInt(2, p_fileVerID);

			    l_stmt.execute();
		    } finally{
			    if(l_stmt != null){
				    l_stmt.close();
				    l_stmt=null;
			    }
		    }
	    } catch(java.sql.SQLException l_sqe){
            throw new InternalException("RevisionSql:504", l_sqe);
	    }
    }

    /**
    *Updates the creation date of the file version
    */
    public void setCreationDate(JDBCConnection p_dbcon, int p_fileVersionID, Timestamp p_creationDate) throws InternalException{

        PreparedStatement l_stmt = null;
        try{
		try{
			// Only CREATION_DATE changes; an unknown id updates zero rows without an error.
			l_stmt=p_dbcon.prepareStatement("UPDATE XYF_FILE_VERSIONS SET CREATION_DATE = ? WHERE FILE_VERSION_ID = ? ");

			l_stmt.setTimestamp(1,p_creationDate);
			l_stmt.setInt(2,p_fileVersionID);

			l_stmt.execute();
		}
		finally
		{
			if(l_stmt != null)
			{
				l_stmt.close();
				l_stmt = null;
			}
		}
	} catch(java.sql.SQLException l_sqle) {
	    throw new InternalException("RevisionSql:577",l_sqle);
	    }
    }


    /**
    *Updates the created by principal ID for the version
    */
    public void setCreatedBy(JDBCConnection p_dbcon, int p_fileVersionID,int p_createdBy) throws InternalException{

        PreparedStatement l_stmt = null;
        try{
		try{
			// As in setCreationDate, only one column changes, and an unknown version id updates
			// nothing without an error.
			l_stmt=p_dbcon.prepareStatement("UPDATE XYF_FILE_VERSIONS SET CREATED_BY = ? WHERE FILE_VERSION_ID = ? ");

			l_stmt.setInt(1,p_createdBy);
			l_stmt.setInt(2,p_fileVersionID);

			l_stmt.execute();
		}
		finally
		{
			if(l_stmt != null)
			{
				l_stmt.close();
				l_stmt = null;
			}
		}
	} catch(java.sql.SQLException l_sqle) {
	    throw new InternalException("RevisionSql:602",l_sqle);
	    }
    }

    /**
    * Gets the file ids and versions associated with a blob
    */
    public JDBCResultSetWrapper getAssociatedFileVersions(int p_blobID, JDBCConnection p_dbcon) throws InternalException{

	PreparedStatement l_stmt = null;
        java.sql.ResultSet l_rset = null;

	try{
		// Returns one row for each file version, across all files, that still references the blob,
		// in no set order. Unlike the other methods, the connection is the second argument here.
		l_stmt = p_dbcon.prepareStatement("SELECT FILE_ID, VERSION FROM XYF_FILE_VERSIONS WHERE BLOB_ID = ?");
		l_stmt.setInt(1, p_blobID);
		l_rset = l_stmt.executeQuery();
		return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

	} catch(java.sql.SQLException l_sqle){
		try{if(l_rset != null) l_rset.close();} catch(java.sql.SQLException l_sqle2){}
            	try{if(l_stmt != null) l_stmt.close();}catch(java.sql.SQLException l_sqle2){}
            	throw new InternalException("RevisionSql:569", l_sqle);
	}
   }

   /**
   * Updates the BlobID linked to a file version
   */

    public void setBlobID(JDBCConnection p_dbcon, int p_fileVersionID, int p_blobID) throws InternalException {

        PreparedStatement l_stmt = null;

        try {
            try {
                // Three statements keyed by FILE_VERSION_ID. The first lowers the count of
                // whichever blob the version currently references, found through the version row,
                // so it must run before the second statement repoints BLOB_ID; after that, the
                // join would reach the new blob instead. The third copies the new blob's BLOB_SIZE
                // into XYF_FILES.FILE_SIZE only when this version's VERSION equals the file's
                // LATEST_VERSION.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_BLOBS SET REF_COUNT = REF_COUNT - 1, "+
                                                    "        BLOB_STATE = CASE WHEN REF_COUNT = 1 THEN 'D' ELSE BLOB_STATE END, "+
                                                    "        DIGEST = CASE WHEN REF_COUNT = 1 THEN NULL ELSE DIGEST END "+
                                                    " FROM XYF_FILE_VERSIONS XFV WHERE XFV.BLOB_ID = XYF_BLOBS.BLOB_ID "+
                                                    " AND XFV.FILE_VERSION_ID = ?; "+
                                                    "UPDATE XYF_FILE_VERSIONS "+
                                                    " SET BLOB_ID = ? "+
                                                    " WHERE FILE_VERSION_ID = ? ;"+
                                                        "UPDATE XYF_FILES SET FILE_SIZE = "+
                                                        "  (SELECT BLOB_SIZE FROM XYF_BLOBS WHERE BLOB_ID = ?) "+
                                                        " FROM XYF_FILE_VERSIONS XFV "+
                                                        " WHERE XYF_FILES.FILE_ID = XFV.FILE_ID AND "+
                                                        " XYF_FILES.LATEST_VERSION = XFV.VERSION "+
                                                        " AND XFV.FILE_VERSION_ID = ?;");


                // The bound values alternate: version id for the decrement, new blob id and
                // version id for the repoint, new blob id for the size lookup, and version id for
                // the file join.
                l_stmt.setInt(1,p_fileVersionID);
                l_stmt.setInt(2,p_blobID);
                l_stmt.setInt(3,p_fileVersionID);
                l_stmt.setInt(4,p_blobID);
                l_stmt.setInt(5,p_fileVersionID);

                l_stmt.execute();
            } finally {
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        } catch (java.sql.SQLException l_sqle) {
            throw new InternalException("RevisionSql:600",l_sqle);
        }
    }
}
