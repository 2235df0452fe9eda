/*
 * Builds and runs directory queries over XYF_URLS, XYF_FILES and related tables. They cover a
 * directory's quota rows along its ancestor path, row locks on a whole subtree, the document-class
 * values of a folder's files, a bounded count of a subtree, and paged lists of child entry ids.
 * Methods that return a JDBCResultSetWrapper hand the open statement and result set to the caller
 * and close them only when the query fails. Subtree tests use the range D + '/' <= FULL_PATH < D +
 * '0', which works because '0' is the ASCII character right after '/'. SQL errors are wrapped in
 * InternalException.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.EntryMissingException;
import com.bridelin.fileSystem.QueryRange;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.trackers.DirectorySizeQuotaQueryTracker;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DirectorySql {
    
    static {
        
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/DirectorySql.java#59 $");
        
    }
    
    /**
     * The path-based quota lookup; the same as getAvailableQuota here.
     */
    public JDBCResultSetWrapper getAvailableQuotaOriginalWay(JDBCConnection p_dbcon, int p_fileID, String p_direntName, int p_virtualServer) throws InternalException {
        return getAvailableQuota(p_dbcon, p_fileID, p_direntName, p_virtualServer);
    }

    /**
     * Returns one row per matching directory: the quota (-1 when unset), FILE_SIZE, the pending
     * offset sum, FILE_ID and FULL_PATH. A name longer than one character is split with
     * FileSystemUtil.parseName, and every ancestor path is matched. Parts [a, b, c] bind /a, /a/b
     * and /a/b/c into FULL_PATH IN (?, ?, ?), while a single part uses FULL_PATH = ?. A null or
     * one-character name adds no path filter, so every directory of the virtual server is
     * returned.
     */
    public JDBCResultSetWrapper getAvailableQuota(JDBCConnection p_dbcon, int p_fileID, String p_direntName, int p_virtualServer) throws InternalException {
        
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        long l_start = System.currentTimeMillis();
        
        try {
            
            // The offset fragment carries its own trailing comma, which is why it is placed
            // between FILE_SIZE and FILE_ID with no separator of its own.
            StringBuffer l_strbuf = new StringBuffer(
                    "SELECT CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END, " +
                    "XF.FILE_SIZE, " +
                    getOffsetSubQuery() +
                    " XF.FILE_ID, " +
                    "XU.FULL_PATH " +
                    " FROM XYF_FILES XF, XYF_URLS XU " +
                    " WHERE XF.FILE_ID = XU.FILE_ID "+
                    " AND XU.VIRTUAL_SERVER = ? " +
                    " AND XF.FILE_TYPE_CODE = 'D' ");
            
            // An empty array means there are no path binds, so only the virtual server parameter
            // gets set below.
            String[] l_binds = new String[0];
            
            if(p_direntName != null) {
                
                if( p_direntName.length() > 1 ) {
                    
                    String[] l_parts = FileSystemUtil.parseName( p_direntName );
                    
                    if( l_parts.length > 0 ) {
                        
                        if( l_parts.length == 1 )
                            l_strbuf.append(" AND XU.FULL_PATH = ");
                        
                        else l_strbuf.append(" AND XU.FULL_PATH IN ( ");
                        
                        StringBuffer l_path = new StringBuffer();
                        
                        l_binds = new String[ l_parts.length ];
                        
                        for( int i=0; i<l_parts.length; i++ ) {
                            
                            l_path.append("/");
                            l_path.append( l_parts[i] );
                            
                            if( i == l_parts.length-1 )
                                l_strbuf.append( "? " );
                            
                            else l_strbuf.append( "?, " );
                            
                            // l_path keeps growing, so each bind is the path one level deeper than
                            // the bind before it.
                            l_binds[i] = l_path.toString();
                            
                        }
                        
                        if( l_parts.length > 1 )
                            l_strbuf.append( ")" );
                        
                    }
                    
                }
                
            }
            
            l_stmt = p_dbcon.prepareStatement(l_strbuf.toString());
            l_stmt.setInt(1, p_virtualServer);
            
            // Path binds start at index 2 because index 1 holds the virtual server.
            for( int i=0; i<l_binds.length; i++ ) {
                
                ((JDBCPreparedStatement)l_stmt).setUTF8String( i+2, l_binds[i] );
                
            }
            
            l_rset = l_stmt.executeQuery();
            
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
            
        } catch (SQLException l_sqe) {
            
            // No wrapper exists yet when the query fails, so the statement and result set are
            // closed here before the error is wrapped.
            try {
                
                if (l_rset != null) l_rset.close();
                if (l_stmt != null) l_stmt.close();
                
            } catch (SQLException l_sqe2) {}
            
            throw new InternalException("DirectorySql:10", l_sqe);
            
        } finally {
            
            // Timing is recorded in finally, so failed queries are tracked as well as successful
            // ones.
            DirectorySizeQuotaQueryTracker.getInstance().trackQuotaQuery(DirectorySizeQuotaQueryTracker.QueryType.IN_QUERY,
                    System.currentTimeMillis() - l_start,
                    p_direntName);
            
        }
        
    }
    
    public boolean needParentQuotaIfEntryNotExists() {
        return false;
    }
    
    /**
     * Takes FOR UPDATE row locks on the XYF_FILES rows of the directory and of every entry below
     * it, inside the caller's transaction; nothing is committed here. For /a the range matches
     * /a/b/c but not /ab, because 'b' sorts after '0', which puts /ab outside /a0.
     */
    public void lockDBDepthInfinity(JDBCConnection p_dbcon, int p_vsID, String p_directoryName) throws InternalException {
        
        ResultSet l_rset = null;
        PreparedStatement l_stmt = null;
        
        try {
            
            try {
                
                l_stmt = p_dbcon.prepareStatement( "SELECT -1 FROM XYF_FILES XF " +
                "WHERE XF.FILE_ID IN " +
                "(SELECT XU.FILE_ID FROM XYF_URLS XU " +
                "WHERE XU.VIRTUAL_SERVER = ? " +
                "AND (XU.FULL_PATH = ? OR (XU.FULL_PATH >= (? || '/') AND XU.FULL_PATH < (? || '0'))))" +
                "FOR UPDATE" );
                
                // Rows arrive 100 at a time while the loop below walks through all of them.
                l_stmt.setFetchSize(100);
                l_stmt.setInt( 1, p_vsID );
                
                ((JDBCPreparedStatement)l_stmt).setUTF8String( 2, p_directoryName );
                ((JDBCPreparedStatement)l_stmt).setUTF8String( 3, p_directoryName );
                ((JDBCPreparedStatement)l_stmt).setUTF8String( 4, p_directoryName );
                
                l_rset = l_stmt.executeQuery();
                
                //in case there is no lock to get
                if( !l_rset.next() ) {
                    // Having no row means even the directory itself is gone, so the method fails
                    // instead of silently locking nothing.
                    throw new EntryMissingException("DirectorySql:139 -- The Entry you are attempting to lock no longer exists.  This is usually due to a race condition between two threads. To stop this case you need to use the p_lockDBRow = true in FileSystem.get() and find() before the call you are attempting to make to ensure you have a lock on the entire object." );
                }
                
                // read through all rows so every one of them gets locked
                while( l_rset.next() );
            } finally {
                if( l_rset != null ) l_rset.close();
                if( l_stmt != null ) l_stmt.close();
            }
            
        } catch( SQLException l_se ) {
            throw new InternalException( "DirectorySql:20", l_se );
        }
        
    }
    
    /**
     * Lists the distinct NUMBER_VALUE values of property definition p_docClassPropDefID for files
     * of type 'F' whose direct parent is p_fileID, with owner type 0. Directories and deeper
     * descendants add nothing. The caller owns the returned wrapper.
     */
    public JDBCResultSetWrapper getChildDocumentClasses(JDBCConnection p_dbcon, int p_fileID, int p_docClassPropDefID) throws InternalException {
        
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        try {
            
            String l_sql = "SELECT DISTINCT XP.NUMBER_VALUE FROM XYF_PROPERTIES XP " +
                    "WHERE XP.PROPERTY_DEFINITION_ID = ? " +
                    "AND XP.PROPERTY_OWNER_TYPE = 0 " +
                    "AND EXISTS  " +
                    "(SELECT 'X' FROM XYF_FILES XF, XYF_URLS XU " +
                    "  WHERE XF.FILE_TYPE_CODE = 'F' " +
                    "  AND XF.FILE_ID = XU.FILE_ID " +
                    "  AND XP.PROPERTY_OWNER_ID = XF.FILE_ID " +
                    "  AND XU.PARENT_ID = ?)";
                    
                    
                    l_stmt = p_dbcon.prepareStatement(l_sql);
                    l_stmt.setInt(1, p_docClassPropDefID);
                    l_stmt.setInt(2, p_fileID);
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
                
            } catch (SQLException l_sqe2) {}
            
            throw new InternalException("DirectorySql:145", l_sqe);
            
        }
        
    }
    
    /**
     * Gets the number of entries below the given directory path
     * @param p_stopCountingAtThisSize value passed as the LIMIT of the count query
     */
    public long getNumberOfEntriesContained(JDBCConnection p_dbcon, String p_directoryFullPath, int p_vsID, long p_stopCountingAtThisSize, boolean p_countAlsoNullResources) throws InternalException {
        
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        try {
            
            StringBuffer l_sql = new StringBuffer();
            
            // The range starts at the path plus '/', so the directory itself is never counted,
            // only the entries below it at any depth.
            l_sql.append("SELECT COUNT(1) FROM XYF_URLS XU " +
                    "WHERE XU.FULL_PATH >= (? || '/') " +
                    "AND XU.FULL_PATH < (? || '0') " +
                    "AND XU.VIRTUAL_SERVER = ? ");
            
            // The EXISTS test also drops any URL that has no XYF_FILES row, not only rows of type
            // 'N'.
            if (!p_countAlsoNullResources) {
                //exclude null resources from the count
                
                l_sql.append(" AND EXISTS (SELECT 1 " +
                        "             FROM XYF_FILES " +
                        "             WHERE XU.FILE_ID = FILE_ID " +
                        "             AND FILE_TYPE_CODE <> 'N') ");
            }
            
            l_sql.append("LIMIT ? ");
            
            l_stmt = p_dbcon.prepareStatement( l_sql.toString() );
            
            ((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_directoryFullPath );
            ((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_directoryFullPath );
            l_stmt.setInt(3, p_vsID );
            
            l_stmt.setLong( 4, p_stopCountingAtThisSize  );
            
            l_rset = l_stmt.executeQuery();
            
            // The InternalException thrown here is not a SQLException, so it passes through the
            // catch unchanged while finally still closes the resources.
            if(l_rset.next())
                return l_rset.getLong(1);
            
            else throw new InternalException( "Could not get size of directory "+p_directoryFullPath );
            
        } catch ( SQLException l_sqe ) {
            throw new InternalException(
                    "DirectorySql:219", l_sqe );
            
        } finally {
            
            // Closes the resources on every path, since only the count leaves this method.
            try {
                
                if( l_rset != null )
                    l_rset.close();
                
                if( l_stmt != null )
                    l_stmt.close();
                
            } catch( SQLException l_sqe2 ) {}
            
        }
        
    }
    
    /**
     * Lists the entry ids as the ranged form does, without a range.
     */
    public JDBCResultSetWrapper getDirectoryContentsEntryIds(JDBCConnection p_dbcon, int p_fileID,
            String p_direntName, int p_virtualServer,
            boolean p_bRecurse, FileSystemDirectory.FileTypeFilter p_fileTypes, boolean pbSortForUpdate) throws InternalException {
        return getDirectoryContentsEntryIds(p_dbcon, p_fileID, p_direntName, p_virtualServer, p_bRecurse, p_fileTypes, pbSortForUpdate, QueryRange.NO_RANGE);
    }

    /**
     * Lists the ENTRY_ID of a directory's children, optionally at any depth, filtered by type and
     * cut to a 1-based inclusive window of rows. In p_range, a min of 1 means start at the first
     * row and a max of -1 means no end. A window applies LIMIT max and then, when min is above 1,
     * OFFSET min - 1 over that limited set. Example: min 11 and max 20 give LIMIT 20 and OFFSET
     * 10, which returns rows 11 to 20.
     */
    public JDBCResultSetWrapper getDirectoryContentsEntryIds(JDBCConnection p_dbcon, int p_fileID,
            String p_direntName, int p_virtualServer,
            boolean p_bRecurse, FileSystemDirectory.FileTypeFilter p_fileTypes, boolean pbSortForUpdate, QueryRange p_range ) throws InternalException {
        
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        try {
            
            // The paging form needs an inner LIMIT, so a start row above 1 requires a defined
            // maximum.
            if (p_range.getMin() != 1 && p_range.getMax() == -1) {
                throw new InternalException("Cannot use minimum with undefined maximum");
            }
            
            StringBuilder sb = new StringBuilder();
            
            // The recursive view starts at the row for p_direntName and keeps adding rows whose
            // PARENT_ID is an id already collected, giving the directory and all its descendants.
            if(p_bRecurse) {
                sb.append(" WITH RECURSIVE XU_RANGE AS ");
                sb.append("   (SELECT XU.FILE_ID ");
                sb.append("    FROM   XYF_URLS XU ");
                sb.append("    WHERE  XU.VIRTUAL_SERVER = ? AND XU.FULL_PATH = ? ");
                sb.append("    UNION ALL ");
                sb.append("    SELECT XU.FILE_ID ");
                sb.append("    FROM   XYF_URLS XU ");
                sb.append("    INNER JOIN XU_RANGE ON ( XU.PARENT_ID = XU_RANGE.FILE_ID )) ");
            }
            
            sb.append("SELECT ");
            
            if(p_range.getMin() != 1) {
                sb.append(" PAGING_INLINE_VIEW.ENTRY_ID ");
                sb.append(" FROM (SELECT XF.ENTRY_ID ");
            } else {
                sb.append(" XF.ENTRY_ID ");
            }
            
            // In the recursive form, XU.FILE_ID <> ? drops the starting directory, which the
            // recursive view itself includes.
            if (p_bRecurse) {
                // Get direct and indirect children
                sb.append("FROM XYF_URLS XU JOIN XYF_FILES XF ON XF.FILE_ID = XU.FILE_ID JOIN XU_RANGE XR ON XU.FILE_ID = XR.FILE_ID WHERE XU.FILE_ID <> ? ");
            } else {
                // Get only direct children
                sb.append("FROM XYF_URLS XU JOIN XYF_FILES XF ON XU.FILE_ID = XF.FILE_ID WHERE XU.VIRTUAL_SERVER = ? AND XU.PARENT_ID = ? ");
            }
            
            // SEARCH_ALL adds no type condition and no bind. Other filters add one placeholder,
            // which is filled with F or D below.
            if(p_fileTypes != FileSystemDirectory.FileTypeFilter.SEARCH_ALL) {
                sb.append("AND XF.FILE_TYPE_CODE = " + p_dbcon.getVarcharStmtParam(XYF_FILES.FILE_TYPE_CODE));
            }
            
            // Sorting comes before LIMIT and OFFSET, so with it each window is a slice in path
            // order.
            if(pbSortForUpdate)
                sb.append("ORDER BY XU.FULL_PATH ");
            
            if (p_range.getMin() != 1 || p_range.getMax() != -1) {
                sb.append(" LIMIT ? ");
                if (p_range.getMin() != 1) {
                    sb.append(") PAGING_INLINE_VIEW OFFSET ? ");
                }
            }
            
            l_stmt = p_dbcon.prepareStatement(sb.toString());
            
            // Bind order must follow the SQL built above. The virtual server comes first, then the
            // path and the excluded id when recursing or the parent id otherwise, then the type,
            // then LIMIT and OFFSET.
            int l_parameterIndex = 1;
            l_stmt.setInt(l_parameterIndex++, p_virtualServer);
            
            if(p_bRecurse){
                ((JDBCPreparedStatement)l_stmt).setUTF8String(l_parameterIndex++, p_direntName);
                l_stmt.setInt(l_parameterIndex++, p_fileID);
            } else {
                l_stmt.setInt(l_parameterIndex++, p_fileID);
            }
            
            if(p_fileTypes == FileSystemDirectory.FileTypeFilter.SEARCH_FILES_ONLY) {
                l_stmt.setString(l_parameterIndex++, "F");
            } else if(p_fileTypes == FileSystemDirectory.FileTypeFilter.SEARCH_DIRECTORIES_ONLY) {
                l_stmt.setString(l_parameterIndex++, "D");
            }
            
            if (p_range.getMin() != 1 || p_range.getMax() != -1) {
                l_stmt.setLong(l_parameterIndex++, p_range.getMax());
                if (p_range.getMin() != 1) {
                    // Skipping min - 1 rows makes row min the first one returned.
                    l_stmt.setLong(l_parameterIndex++, (p_range.getMin() - 1));
                }
            }
            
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
                
            } catch (SQLException l_sqe2) {}
            
            throw new InternalException("DirectorySql:259", l_sqe);
            
        }
        
    }
    
    /**
     * Supplies the third select-list column of getAvailableQuota, including its trailing comma. It
     * is a literal 0 when the Parameters flag or runtime property
     * DirectorySql.ignoreOffsetForQuota (default false) is set. Otherwise it is a correlated sum
     * of the directory's XYF_SIZE_OFFSET sizes, which is SQL NULL when the directory has none.
     */
    protected String getOffsetSubQuery() {
        
        boolean l_ignoreOffsetForQuota =
                Parameters.ignoreOffsetForQuotaQuery() ||
                RuntimeProperties.getInstance().getBooleanValue("DirectorySql.ignoreOffsetForQuota", false);
                
                String l_offsetSubquery = l_ignoreOffsetForQuota ? " 0," :
                    " (SELECT SUM(XO.FILE_SIZE)" +
                    " FROM XYF_SIZE_OFFSET XO" +
                    " WHERE XO.FILE_ID = XF.FILE_ID), ";
                        
                        return l_offsetSubquery;
    }
    
}
