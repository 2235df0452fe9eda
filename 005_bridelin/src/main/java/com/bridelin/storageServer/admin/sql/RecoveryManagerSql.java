/*
 * Builds and runs read-only queries on the xyFS tables for recovery work: deleted entries from
 * XYF_DELETE_HISTORY, blob storage filenames for one storage location, a blob looked up by storage
 * filename, paths whose blob sits in its temporary storage location, and file paths whose version
 * has no blob row. Every method prepares SQL on the caller's JDBCConnection, binds parameters,
 * executes, and passes the open statement and result set to getJDBCResultSetWrapper. On
 * SQLException a method closes whatever it had opened, ignores errors from those closes, and
 * rethrows as InternalException with the original cause. The class has no fields, so calls can
 * come in any order.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XYF_BLOBS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *
 * SQL For the Recovery Manager admin utility
 */
public class RecoveryManagerSql {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/sql/RecoveryManagerSql.java#40 $");
    }

    /**
     * Gets deleted files
     */
    public JDBCResultSetWrapper getDeletedEntries(JDBCConnection p_dbcon, int p_vserver, String p_matchPath, Timestamp p_fromdate, Timestamp p_todate) throws InternalException {
        JDBCPreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            // p_matchPath is used as a LIKE pattern, so SQL wildcards in it can match many paths.
            // The date conditions are appended only when their bound is non-null, and both bounds
            // are exclusive (> and <).
            String prepStmt = " SELECT FULL_PATH, VIRTUAL_SERVER, REVISION, STORAGE_FILENAME, DELETION_DATE, STORAGE_LOCATION_ID, BLOB_ID " + " FROM XYF_DELETE_HISTORY " + " WHERE FULL_PATH LIKE ? " + " AND VIRTUAL_SERVER = ? ";

            if (p_fromdate != null) {
                prepStmt += " AND DELETION_DATE > ? ";
            }
            if (p_todate != null) {
                prepStmt += " AND DELETION_DATE < ? ";
            }

            l_stmt = (JDBCPreparedStatement) p_dbcon.prepareStatement(prepStmt);

            l_stmt.setUTF8String(1, p_matchPath);
            l_stmt.setInt(2, p_vserver);

            // Placeholder positions depend on which date conditions were appended. With both
            // dates, from binds to 3 and to binds to 4. With p_fromdate null and p_todate set, the
            // to condition is the third placeholder, so it binds to 3. These null checks must
            // match the ones that built the SQL, or the indexes shift.
            if (p_fromdate != null) {
                l_stmt.setTimestamp(3, p_fromdate);
            }
            if (p_todate != null) {
                if (p_fromdate != null) {
                    l_stmt.setTimestamp(4, p_todate);
                } else {
                    l_stmt.setTimestamp(3, p_todate);
                }
            }

            l_rset = l_stmt.executeQuery();
            // On success the statement and result set stay open and go into the wrapper. This
            // method does not close them.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            // Only what was opened before the failure is closed. A failure while closing is
            // swallowed, so the reported error is the original SQLException.
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {
                 //ignore
            }
            throw new InternalException("RecoveryManagerSql:70 " + l_sqe.getMessage(), l_sqe);
        }
    }

    /**
     * Gets all existing files in xyFS
     */
    public JDBCResultSetWrapper getDBFiles(JDBCConnection p_dbcon, int p_storageLocationID) throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // Returns storage filenames of blobs at one storage location, ordered by BLOB_ID. Rows
        // whose STORAGE_STATE equals the value bound at parameter 2 are left out.
        String l_sql = "SELECT STORAGE_FILENAME " +
        "FROM XYF_BLOBS " +
            "WHERE STORAGE_LOCATION = ? " +
            "AND STORAGE_STATE != ? " +
            "ORDER BY BLOB_ID ";

        try {
            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setInt(1, p_storageLocationID);
            // getOneFileByPath excludes the same state value.
            l_stmt.setInt(2, 70);

            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {
                 //ignore
            }
            throw new InternalException("RecoveryManagerSql:95 " + l_sqe.getMessage(), l_sqe);
        }
    }

    /**
     * get all files whose storage location equals their temporary storage location
     *
     * @return JDBCResultSetWrapper: will return file full path
     * @param p_dbcon JDBCConnection - database to query
     * @param p_maxRows int - the maximum number of rows to return
     * @throws InternalException wrapping SQLException, with "RecoveryManagerSql:125" as message prefix
     */
    public JDBCResultSetWrapper getFilesWithIncorrectTemporaryStorageLocation(JDBCConnection p_dbcon, int p_maxRows)
            throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // DISTINCT collapses a path that is reached through several versions or blobs. LIMIT caps
        // the result at p_maxRows, which needs a database that accepts the LIMIT syntax.
        String l_sql = "SELECT DISTINCT FULL_PATH " + "FROM XYF_URLS " + "JOIN XYF_FILE_VERSIONS " + "ON XYF_URLS.FILE_ID = XYF_FILE_VERSIONS.FILE_ID " + "JOIN XYF_BLOBS " + "ON XYF_FILE_VERSIONS.BLOB_ID = XYF_BLOBS.BLOB_ID " + "AND STORAGE_LOCATION = TEMPORARY_STORAGE_LOCATION " + "AND STORAGE_LOCATION >= ? LIMIT ?";

        try {
            l_stmt = p_dbcon.prepareStatement(l_sql);

            // Binding 0 keeps only storage locations that are zero or positive, so negative
            // location IDs never appear.
            l_stmt.setInt(1, 0);
            l_stmt.setInt(2, p_maxRows);

            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                    l_rset = null;
                }
                if (l_stmt != null) {
                    l_stmt.close();
                    l_stmt = null;
                }
            } catch (SQLException l_sqe2) {
                 // ignore
            }
            throw new InternalException("RecoveryManagerSql:125 " + l_sqe.getMessage(), l_sqe);
        }
    }

    /**
     * Get one existing file in xyFS
     */
    public JDBCResultSetWrapper getOneFileByPath(JDBCConnection p_dbcon, String p_fileLocation) throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            // The text from getVarcharStmtParam forms the STORAGE_FILENAME comparison. Binding the
            // state at index 2 assumes that text contributes exactly one placeholder.
            String l_sql = "SELECT BLOB_ID " + "FROM XYF_BLOBS " + "WHERE STORAGE_FILENAME = " + p_dbcon.getVarcharStmtParam(XYF_BLOBS.STORAGE_FILENAME) + " AND STORAGE_STATE != ? ";

            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, p_fileLocation);
            l_stmt.setInt(2, 70);

            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {
                 //ignore
            }
            throw new InternalException("RecoveryManagerSql:115 " + l_sqe.getMessage(), l_sqe);
        }
    }

    /**
     * Get files in XYF_FILES (where FILE_TYPE_CODE = 'F') that
     * have no XYF_BLOBS rows for them
     *
     * @param p_dbcon Connection to the xyFS data database
     * @return ResultSet for getting the missing files
     */
    public JDBCResultSetWrapper getFilesWithMissingBlobRows(JDBCConnection p_dbcon) throws InternalException {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try {
            // URLs, versions and files are inner-joined on FILE_ID and filtered to type code F. A
            // path is reported when no XYF_BLOBS row matches the version's BLOB_ID. There is no
            // DISTINCT, so a path repeats once for each such version and URL row. Results are
            // sorted by virtual server, then path.
            String l_sql = "SELECT XU.FULL_PATH " + "FROM XYF_URLS XU, XYF_FILE_VERSIONS XFV, XYF_FILES XF " + "WHERE XFV.FILE_ID = XU.FILE_ID " + "AND XU.FILE_ID = XF.FILE_ID " + "AND XF.FILE_TYPE_CODE = ? " + "AND NOT EXISTS (SELECT 1 FROM XYF_BLOBS XB WHERE XB.BLOB_ID = XFV.BLOB_ID) " + "ORDER BY XU.VIRTUAL_SERVER, XU.FULL_PATH ";

            l_stmt = p_dbcon.prepareStatement(l_sql);
            l_stmt.setString(1, "F");

            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {
                 //ignore
            }
            throw new InternalException("RecoveryManagerSql:148 " + l_sqe.getMessage(), l_sqe);
        }
    }
}
