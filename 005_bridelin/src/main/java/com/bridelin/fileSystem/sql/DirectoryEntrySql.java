/*
 * Holds the SQL behind file system entries. It reads and writes an entry's XYF_FILES row, its
 * XYF_URLS path row and its XYF_ENTRY_ACLS access rows, often as several semicolon-separated
 * statements inside one PreparedStatement so they run in a single call. Searches are built in
 * pieces: createSearchQueryCorePart assembles the SELECT, the get...Where methods return clause
 * fragments that each begin with AND, most with a matching get...Binds method that appends values
 * to a Vector in placeholder order, and bindDirectoryEntryQueryAndRun binds that Vector by Java
 * type. Quota allocation checks ancestor limits, commits reservation rows on a separately borrowed
 * connection, copies them into the caller's transaction and registers an observer built with the
 * arguments deallocateQuota takes. Methods returning a JDBCResultSetWrapper hand the open
 * statement and result set to it for the caller to close; the rest close what they open in finally
 * blocks and wrap SQLException in InternalException.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.Directory;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.EntryMissingException;
import com.bridelin.fileSystem.InternalFileSystemUtil;
import com.bridelin.fileSystem.QueryRange;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.QuotaExceededException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.dasl.CustomPropertyInlineView;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Has no instance fields: every method works only through the connection and values it is given,
 * so all state lives in the database tables. The protected methods supply the FROM clause, the
 * child-count wrapper, the recursive path filter and its binds that the public query builders use.
 */
public class DirectoryEntrySql
{
    static{ ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/DirectoryEntrySql.java#176 $");}

    /**
     * In a read/write transaction, lock the DirectoryEntry row using a "SELECT .. FOR UPDATE", and then re-read the
     * the entry's path from the URLs table, and throw an EntryMissingException if it has changed.
     */
    public void lockDBRow(JDBCConnection p_dbcon, int p_fileID, String p_expectedFilePath) throws InternalException
    {
        // Both start null so the finally block closes only what is still open; each step below
        // nulls them after closing so nothing is closed twice.
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            try{

                // look through XYF_FILES table to make sure that the entry still exists
                l_stmt = p_dbcon.prepareStatement("SELECT FILE_ID FROM XYF_FILES WHERE FILE_ID = ? FOR UPDATE ");
                l_stmt.setInt(1, p_fileID);
                l_rset = l_stmt.executeQuery();
                // No row means the entry was deleted after it was loaded; the path check is then
                // skipped and the method throws below.
                boolean l_fileFound = l_rset.next();
                // Closed here rather than left to the finally block because the same two variables
                // are reused for the XYF_URLS query.
                l_stmt.close();
                l_rset.close();
                l_stmt = null;
                l_rset = null;

                // verify that it hasn't been renamed since being loaded into memory
                if (l_fileFound)
                {
                    l_stmt = p_dbcon.prepareStatement("SELECT FULL_PATH FROM XYF_URLS WHERE FILE_ID = ? ");
                    l_stmt.setInt(1, p_fileID);
                    l_rset = l_stmt.executeQuery();
                    l_fileFound = l_rset.next();
                    if (l_fileFound)
                    {
                        String l_currentFilePath = l_rset.getString(1);
                        // An exact string comparison: with p_expectedFilePath "/a/b.txt" and a
                        // stored FULL_PATH of "/a/c.txt" the entry counts as moved and the method
                        // throws, even though the row still exists. A null p_expectedFilePath
                        // never matches.
                        l_fileFound = l_currentFilePath.equals(p_expectedFilePath);
                    }
                    l_stmt.close();
                    l_rset.close();
                    l_stmt = null;
                    l_rset = null;
                }

                // if either query failed, the entry has been deleted by another thread or moved to a different location
                if (!l_fileFound)
                {
                    // Reached both when the XYF_FILES row is gone and when the URL row is missing
                    // or its path differs, so callers cannot tell deletion from a move by this
                    // exception.
                    throw new EntryMissingException("DirectoryEntrySql:76 -- The FileSystemEntry you are attempting to lock no longer exists.  This is usually due to a race condition between two threads. To stop this case you need to use the p_lockDBRow = true in FileSystem.get() and find() before the call you are attempting to make to ensure you have a lock on the entire object.");
                }

            }
            finally
            {
                if (l_rset != null)
                {
                    l_rset.close();
                    l_rset = null;
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            // Only SQL failures are wrapped here; the EntryMissingException above passes straight
            // out to the caller.
            throw new InternalException("DirectoryEntrySql:82", l_sqe);
        }
    }//lockDBRow


    /**
     * Writes an entry's in-memory fields back to its XYF_FILES row and, when p_postURL is true,
     * its path fields to XYF_URLS in the same statement. Both paths are validated first, so an
     * invalid name or trashcan path throws before any SQL runs and leaves the database unchanged.
     * The FILE_TYPE_CODE column is never written here; p_type only decides how FILE_SIZE is
     * treated.
     */
    public void postChanges(JDBCConnection p_dbcon,
                            String p_direntName, int p_parentID, String p_contentType, String p_contentLanguage, long p_quota,
                            String p_type, long p_fileSize, boolean p_revisionable,
                            boolean p_ownerDeleteable, boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable,
                            boolean p_ownerChildInheritWriteable, Timestamp p_lastUpdateDate, int p_lastUpdatedBy,
                            boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProperties, int p_latestVersion,
                            String p_preMoveName, boolean p_quotaLocked, String p_trashCanPath,
                            int p_ownerPrincipalID, String p_fileName, int p_ID, Timestamp p_creationDate, int p_createdBy,
                            int p_highestVersion, boolean p_hasSubscriptions, int p_flags, int p_pathID, String p_lifecycleState,
                            int p_entryID, boolean p_postURL) throws InternalException
    {
        if (!InternalFileSystemUtil.isPathValid(p_trashCanPath, true))
        {
            throw new InternalException("Attempt to store invalid trashcan path " + p_trashCanPath + " for entry " + p_direntName);
        }
        if (!InternalFileSystemUtil.isPathValid(p_direntName,false))
        {
            throw new InternalException("Attempt to store invalid entry name " + p_direntName);
        }
        PreparedStatement l_stmt = null;

        try
        {
            // VERSIONING_FLAGS is only assigned for revisionable entries, so a non-revisionable
            // entry keeps whatever flags are stored; the bind for p_flags further down must use
            // the same condition or every later placeholder shifts by one.
            String l_strRevisionSql = "";
            if( p_revisionable )
            {
                l_strRevisionSql = ", VERSIONING_FLAGS = ? ";
            }
            try
            {
                // QUOTA = NULLIF(?,-1) stores a quota of -1 as NULL, and the read queries in this
                // class turn NULL back into -1. The FILE_SIZE CASE keeps the stored size when
                // p_type is 'D'; for example type 'D' with p_fileSize 0 leaves FILE_SIZE
                // unchanged, while any other type overwrites it with 0.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILES " +
                                                  "SET MIME_TYPE = ?, CONTENT_LANGUAGE = ?, QUOTA = NULLIF(?,-1), " +
                                                  "FILE_SIZE = (CASE WHEN CAST(? AS VARCHAR) = 'D' THEN FILE_SIZE ELSE ? END), REVISIONABLE_FLAG = ?, " +
                                                  "OWNER_DELETE_FLAG = ?, OWNER_WRITE_FLAG = ?, " +
                                                  "OWNER_INHERIT_DELETE_FLAG = ?, OWNER_INHERIT_WRITE_FLAG = ?, " +
                                                  "LAST_UPDATE_DATE = ?, LAST_UPDATED_BY = ?, LOGGING_FLAG = ?, " +
                                                  "HAS_LOCKS = ?, HAS_DEAD_PROPERTIES = ?, LATEST_VERSION = ?, " +
                                                  "PRE_MOVE_NAME = ?, QUOTA_LOCKED = ?, " +
                                                  "TRASHCAN_PATH = ?, OWNER_PRINCIPAL_ID = ?, " +
                                                  "CREATION_DATE = ?, CREATED_BY = ?, " +
                                                  "HIGHEST_VERSION = ?, HAS_SUBSCRIPTIONS = ?, LIFECYCLE_STATE = ?, " +
                                                  "ENTRY_ID = ? " + l_strRevisionSql +
                                                  "WHERE FILE_ID = ?; " +
                                                  ((p_postURL)?"UPDATE XYF_URLS SET FULL_PATH = ?, PARENT_ID = ?, FILE_NAME = ?, PATH_ID = ? WHERE FILE_ID = ?; ":""));
                // Placeholders are numbered with a running counter because their count varies: 27
                // in the base UPDATE, 28 when revisionable adds VERSIONING_FLAGS, plus 5 more for
                // the XYF_URLS statement, so at most 33. Every set call below must stay in the
                // same order as the SQL text.
                int ii = 1;
                l_stmt.setString(ii++, p_contentType);
                l_stmt.setString(ii++, p_contentLanguage);
                l_stmt.setLong(ii++, p_quota);
                // p_type is bound twice in effect: here into the CAST in the FILE_SIZE CASE and
                // not into any type column.
                l_stmt.setString(ii++, p_type);
                l_stmt.setLong(ii++, p_fileSize);
                // Every boolean column in these tables is stored as the strings "Y" or "N".
                if (p_revisionable) { l_stmt.setString(ii++,"Y"); }
                else   { l_stmt.setString(ii++,"N");  }
                if (p_ownerDeleteable) { l_stmt.setString(ii++,"Y"); }
                else   { l_stmt.setString(ii++,"N");  }
                if (p_ownerWriteable) { l_stmt.setString(ii++,"Y"); }
                else    { l_stmt.setString(ii++,"N");  }
                if (p_ownerChildInheritDeleteable) { l_stmt.setString(ii++,"Y"); }
                else    { l_stmt.setString(ii++,"N"); }
                if (p_ownerChildInheritWriteable) { l_stmt.setString(ii++,"Y"); }
                else    { l_stmt.setString(ii++,"N");  }
                l_stmt.setTimestamp(ii++,p_lastUpdateDate);
                l_stmt.setInt(ii++, p_lastUpdatedBy);
                if (p_logging)   { l_stmt.setString(ii++,"Y"); }
                else    { l_stmt.setString(ii++,"N");  }
                if (p_hasLocks)  { l_stmt.setString(ii++,"Y"); }
                else    { l_stmt.setString(ii++,"N"); }
                if (p_hasDeadProperties)  { l_stmt.setString(ii++,"Y"); }
                else    { l_stmt.setString(ii++,"N");  }
                l_stmt.setInt(ii++, p_latestVersion);
                // A null pre-move name is written as an empty string; only the local parameter is
                // replaced.
                if ( p_preMoveName == null){ p_preMoveName = ""; }
                ((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_preMoveName);
                if (p_quotaLocked)  { l_stmt.setString(ii++,"Y"); }
                else    { l_stmt.setString(ii++,"N");  }
                ((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_trashCanPath);
                l_stmt.setInt(ii++, p_ownerPrincipalID);
                l_stmt.setTimestamp(ii++,p_creationDate);
                l_stmt.setInt(ii++, p_createdBy);
                l_stmt.setInt(ii++, p_highestVersion);
                if (p_hasSubscriptions) { l_stmt.setString(ii++,"Y"); }
                else    { l_stmt.setString(ii++,"N");  }
                l_stmt.setString(ii++, p_lifecycleState);
                l_stmt.setInt(ii++, p_entryID);
                // Mirrors the condition that added ", VERSIONING_FLAGS = ? " to the SQL above.
                if( p_revisionable )
                {
                    l_stmt.setInt(ii++, p_flags );
                }
                // The WHERE FILE_ID bind follows the optional versioning flags, so its position is
                // 27 or 28 depending on p_revisionable.
                l_stmt.setInt(ii++, p_ID);
                // The URL update writes p_direntName as FULL_PATH and p_fileName as FILE_NAME,
                // keyed by the same p_ID as the XYF_FILES update.
                if (p_postURL)
                {
                     ((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_direntName);
                     l_stmt.setInt(ii++, p_parentID);
                     ((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_fileName);
                     l_stmt.setInt(ii++, p_pathID);
                     l_stmt.setInt(ii++, p_ID);
                }
                // The update count is not checked, so an ID that matches no row completes without
                // error.
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            // The message carries the entry name and ID so the failing entry can be identified
            // from the log.
            throw new InternalException("DirectoryEntrySql:224 - SQL error posting changes to resource " + p_direntName +
                                        " with ID = " + p_ID, l_sqe);
        }
    }//postChanges


    /*
     * This method contains the logic for deleting a file/folder from the database.
     */
    public void commonDeleteLogic(JDBCConnection p_dbcon, int p_fileID) throws InternalException
    {
        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                // Removes, in one call, the entry's XYF_FILES row, its ACEs, its properties,
                // indexed properties and property namespaces for owner type 0, its URL row and its
                // comments. Only rows keyed by this one FILE_ID are touched; children of a folder
                // and the XYF_FILE_VERSIONS rows are not deleted by this statement. A FILE_ID with
                // no rows simply deletes nothing.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_FILES WHERE FILE_ID = ?; " +
                                                  "DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?; " +
                                                  "DELETE FROM XYF_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = ?; " +
                                                  "DELETE FROM XYF_INDEXED_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = ?; " +
                                                  "DELETE FROM XYF_PROPERTY_NAMESPACES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = ?; " +
                                                  "DELETE FROM XYF_URLS WHERE FILE_ID = ?; " +
                                                  "DELETE FROM XYF_COMMENTS WHERE FILE_ID = ?; "
                                                  );


                // All seven placeholders take the same file ID, one per DELETE statement.
                l_stmt.setInt(1, p_fileID);
                l_stmt.setInt(2, p_fileID);
                l_stmt.setInt(3, p_fileID);
                l_stmt.setInt(4, p_fileID);
                l_stmt.setInt(5, p_fileID);
                l_stmt.setInt(6, p_fileID);
                l_stmt.setInt(7, p_fileID);
                // execute() rather than executeUpdate() because the statement text holds several
                // statements.
                l_stmt.execute();
            }

            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_se)
        {
            throw new InternalException("DirectoryEntrySql:20", l_se);
        }
    }//commonDeleteLogic



    /*
     * Overwrites the XYF_FILES row of a "Null Resource" with the given type, content and flags.
     *
     * -Timestamps don't need converted to GMT because they are inserted directly from Java Objects.
     */
    public void replaceNullResource (JDBCConnection p_dbcon, String p_type, String p_contentType, String p_contentLanguage, long p_fileSize, boolean p_revisionable, boolean p_ownerDeleteable, boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable, boolean p_ownerChildInheritWriteable, Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_logging, boolean p_hasDeadProperties, int p_latestVersion, long p_quota, boolean p_quotaLocked, String p_trashCanPath, int p_fileID) throws InternalException
    {
        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                // Unlike postChanges this rewrites FILE_TYPE_CODE and FILE_SIZE unconditionally
                // and binds QUOTA as given, with no mapping of -1 to NULL; it does not touch
                // XYF_URLS, owner, creation or ACE data.
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILES " +
                                                  "SET FILE_TYPE_CODE = ?, MIME_TYPE = ?, CONTENT_LANGUAGE = ?, FILE_SIZE = ?, " +
                                                  "REVISIONABLE_FLAG = ?, OWNER_DELETE_FLAG = ?, OWNER_WRITE_FLAG = ?, " +
                                                  "OWNER_INHERIT_DELETE_FLAG = ?, OWNER_INHERIT_WRITE_FLAG = ?, LAST_UPDATE_DATE = ?, LAST_UPDATED_BY = ?, " +
                                                  "LOGGING_FLAG = ?, HAS_DEAD_PROPERTIES = ?, LATEST_VERSION = ?, QUOTA = ?, QUOTA_LOCKED = ?, TRASHCAN_PATH = ? " +
                                                  "WHERE FILE_ID = ?"
                                                  );

                // Positions 1 to 18 follow the SET list in order, with the file ID last for the
                // WHERE clause.
                l_stmt.setString(1, p_type);
                l_stmt.setString(2, p_contentType);
                l_stmt.setString(3, p_contentLanguage);
                l_stmt.setLong(4, p_fileSize);

                if (p_revisionable) {l_stmt.setString(5,"Y");}
                else {l_stmt.setString(5,"N");}

                if (p_ownerDeleteable) {l_stmt.setString(6,"Y");}
                else {l_stmt.setString(6,"N");}

                if (p_ownerWriteable) {l_stmt.setString(7,"Y");}
                else {l_stmt.setString(7,"N");}

                if (p_ownerChildInheritDeleteable) {l_stmt.setString(8,"Y");}
                else {l_stmt.setString(8,"N");}

                if (p_ownerChildInheritWriteable) {l_stmt.setString(9,"Y");}
                else {l_stmt.setString(9,"N");}

                l_stmt.setTimestamp(10,p_lastUpdateDate);
                l_stmt.setInt(11, p_lastUpdatedBy);

                if (p_logging) {l_stmt.setString(12,"Y");}
                else {l_stmt.setString(12,"N");}

                if (p_hasDeadProperties) { l_stmt.setString(13,"Y"); }
                else {l_stmt.setString(13,"N"); }

                l_stmt.setInt(14, p_latestVersion);
                l_stmt.setLong(15, p_quota);

                if (p_quotaLocked)  {l_stmt.setString(16,"Y");}
                else {l_stmt.setString(16,"N"); }

                ((JDBCPreparedStatement)l_stmt).setUTF8String(17, p_trashCanPath);
                l_stmt.setInt(18, p_fileID);

                // No row-count check: a file ID without a row leaves the method returning
                // normally.
                l_stmt.execute();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("DirectoryEntrySql:302", l_sqe);
        }
    }//replaceNullResource


    /**
     * Execute the necessary SQL to insert new XYF_FILES, XYF_ENTRY_ACLS and XYF_URLS rows for this type of file.
     *
     * p_trash - when moving to the trash can, the new entry still inherits its access entries from the parent folder.
     */
    public void commonInsertLogic(JDBCConnection p_dbcon, int p_fileID, int p_parentID, String p_type, String p_direntName,
                                  int p_virtualServer, int p_ownerPrincipalID, String p_contentType, String p_contentLanguage, long p_fileSize, boolean p_revisionable,
                                  boolean p_ownerChildInheritDeleteable, boolean p_ownerChildInheritWriteable, int p_versioningFlags,
                                  Timestamp p_creationDate, int p_createdBy, Timestamp p_lastUpdateDate, int p_lastUpdatedBy,
                                  boolean p_logging,  boolean p_hasLocks, boolean p_hasDeadProperties, int p_latestVersion, long p_quota,
                                  boolean p_quotaLocked, boolean p_move, boolean p_trash, String p_preMoveName, String p_trashCanPath,
                                  String p_fileName,DirectoryEntry p_inheritAceFromEntry, int p_highestVersion, boolean p_hasSubscriptions, int p_pathID, int p_entryID) throws InternalException
    {
        // Validation happens before the SQL is built, so an invalid trashcan path or entry name
        // throws without inserting anything.
        if (!InternalFileSystemUtil.isPathValid(p_trashCanPath, true))
        {
            throw new InternalException("Attempt to store invalid trashcan path " + p_trashCanPath + " for entry " + p_direntName);
        }
        if (!InternalFileSystemUtil.isPathValid(p_direntName,false))
        {
            throw new InternalException("Attempt to store invalid entry name " + p_direntName);
        }

        // Chooses how the new entry's XYF_ENTRY_ACLS rows are produced. Each of the three forms
        // has exactly two placeholders, so the binds at positions 28 and 29 keep the same
        // positions whichever is chosen.
        String l_insertClause = null;
        // With no entry to inherit from, or when that entry is the root directory, the new entry
        // gets a single ACE for principal 1 with every flag 'N'.
        boolean l_usePublicAce = p_inheritAceFromEntry == null || p_inheritAceFromEntry instanceof RootDirectory;
        if (l_usePublicAce){
            // generate an ACE for principal 1 with no permissions set
            l_insertClause = "VALUES (?, ?, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N'); ";
        }
        else if (p_inheritAceFromEntry instanceof FileSystemDirectory && (!p_move || p_trash) ){
            // generate an ACE SQL statement that inherits from the parent's child-inherit flags
            // (not done for plain moves, which keep the entry's existing ACEs)
            l_insertClause = "SELECT ?, PRINCIPAL_ID, CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
                       "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, " +
                       "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
                       "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
                       "FROM XYF_ENTRY_ACLS " +
                       "WHERE FILE_ID = ? " +
                       "AND (CHILD_INHERIT_READ_FLAG = 'Y' OR CHILD_INHERIT_WRITE_FLAG = 'Y' OR CHILD_INHERIT_DELETE_FLAG = 'Y' " +
                       "OR CHILD_INHERIT_PERMISSION_FLAG = 'Y' OR PRINCIPAL_ID = 1) ; ";
        }
        else {
            // generate an ACE SQL statement that copies the given entry's ACEs unchanged
            l_insertClause = "SELECT ?, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
                            "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
                            "FROM XYF_ENTRY_ACLS WHERE FILE_ID = ? ; ";
        }

        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                // Three INSERT statements run in one call: 27 placeholders for XYF_FILES, 2 inside
                // the chosen ACE clause and 6 for XYF_URLS, 35 in all. The XYF_FILES insert omits
                // LIFECYCLE_STATE and PATH_ID goes only into XYF_URLS.
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_FILES (FILE_ID, FILE_TYPE_CODE, OWNER_PRINCIPAL_ID, " +
                                                  " MIME_TYPE, CONTENT_LANGUAGE, FILE_SIZE, REVISIONABLE_FLAG, " +
                                                  " OWNER_DELETE_FLAG, OWNER_WRITE_FLAG, " +
                                                  " OWNER_INHERIT_DELETE_FLAG, OWNER_INHERIT_WRITE_FLAG, " +
                                                  " VERSIONING_FLAGS, " +
                                                  " CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, " +
                                                  " LAST_UPDATED_BY, LOGGING_FLAG, HAS_LOCKS, HAS_DEAD_PROPERTIES, " +
                                                  " LATEST_VERSION, QUOTA, QUOTA_LOCKED, " +
                                                  " PRE_MOVE_NAME, TRASHCAN_PATH, HIGHEST_VERSION, " +
                                                  " HAS_SUBSCRIPTIONS, ENTRY_ID) " +
                                                  " VALUES (?, ?, ?, " +
                                                  " ?, ?, ?, ?, " +
                                                  " ?, ?, " +
                                                  " ?, ?, " +
                                                  " ?, " +
                                                  " ?, ?, ?, " +
                                                  " ?, ?, ?, ?, " +
                                                  " ?, ?, ?, " +
                                                  " ?, ?, ?, " +
                                                  " ?, ?); " +
                                                  "INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, " +
                                                  " READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
                                                  " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " +
                                                  "CHILD_INHERIT_PERMISSION_FLAG) " + l_insertClause +
                                                  "INSERT INTO XYF_URLS " +
                                                  "(FILE_ID, FULL_PATH, PARENT_ID, FILE_NAME, VIRTUAL_SERVER, PATH_ID ) " +
                                                  " VALUES (?, ?, ?, ?, ?, ?); ");

                // Positions are fixed numbers here, so adding a column means renumbering every
                // later set call, including those for the ACE clause and the URL row.
                l_stmt.setInt(1, p_fileID);
                l_stmt.setString(2, p_type);
                l_stmt.setInt(3, p_ownerPrincipalID);
                l_stmt.setString(4, p_contentType);
                l_stmt.setString(5, p_contentLanguage);
                l_stmt.setLong(6, p_fileSize);
                if (p_revisionable) {l_stmt.setString(7,"Y");}
                else {l_stmt.setString(7,"N"); }

                if (p_ownerChildInheritDeleteable) {l_stmt.setString(8,"Y");}
                else {l_stmt.setString(8,"N"); }

                if (p_ownerChildInheritWriteable) {l_stmt.setString(9,"Y");}
                else {l_stmt.setString(9,"N"); }

                if (p_ownerChildInheritDeleteable) {l_stmt.setString(10,"Y");}
                else {l_stmt.setString(10,"N"); }

                if (p_ownerChildInheritWriteable) {l_stmt.setString(11,"Y");}
                else {l_stmt.setString(11,"N"); }

                l_stmt.setInt(12, p_versioningFlags);
                l_stmt.setTimestamp(13,p_creationDate);
                l_stmt.setInt(14, p_createdBy);
                l_stmt.setTimestamp(15,p_lastUpdateDate);
                l_stmt.setInt(16, p_lastUpdatedBy);
                if (p_logging)  {l_stmt.setString(17,"Y");}
                else  {l_stmt.setString(17,"N"); }
                if (p_hasLocks)  {l_stmt.setString(18,"Y");}
                else {l_stmt.setString(18,"N"); }
                if (p_hasDeadProperties)  {l_stmt.setString(19,"Y");}
                else  {l_stmt.setString(19,"N"); }
                l_stmt.setInt(20, p_latestVersion);

                // A quota of -1 is stored as NULL, matching postChanges; the read queries turn
                // NULL back into -1.
                if(p_quota == -1)
                {
                    l_stmt.setNull(21, Types.INTEGER);
                }
                else
                {
                    l_stmt.setLong(21, p_quota);
                }

                if (p_quotaLocked)  {l_stmt.setString(22,"Y");}
                else  {l_stmt.setString(22,"N"); }

                ((JDBCPreparedStatement)l_stmt).setUTF8String(23, p_preMoveName);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(24, p_trashCanPath);
                l_stmt.setInt(25, p_highestVersion);
                if (p_hasSubscriptions)  {l_stmt.setString(26,"Y");}
                else {l_stmt.setString(26,"N"); }
                l_stmt.setInt(27, p_entryID);
                // For the public ACE, position 28 is the new FILE_ID and 29 the principal ID 1 in
                // the VALUES list.
                if (l_usePublicAce){
                    l_stmt.setInt(28, p_fileID);
                    l_stmt.setInt(29, 1);
                }
                else {
                    // For both SELECT forms, position 28 is the new FILE_ID written into each
                    // copied row and 29 the FILE_ID whose ACEs are read.
                    l_stmt.setInt(28, p_fileID);
                    l_stmt.setInt(29, p_inheritAceFromEntry.getID());
                }

                // The XYF_URLS row is the only place VIRTUAL_SERVER is written; postChanges never
                // changes it later.
                l_stmt.setInt(30, p_fileID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(31, p_direntName);
                l_stmt.setInt(32, p_parentID);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(33, p_fileName);
                l_stmt.setInt(34, p_virtualServer);
                l_stmt.setInt(35, p_pathID);
                l_stmt.execute();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("DirectoryEntrySql:476", l_sqe);
        }
    }//commonInsertLogic

    // Reserves p_sizeRequested bytes of quota for the entry and its ancestors below p_commonParent.
    // The reservation rows are written to XYF_SIZE_OFFSET on a separate connection that is committed
    // immediately, copied into XYF_SIZE_OFFSET_COMMITTED within the caller's transaction, and an observer
    // is registered with the context so they can be removed again later.
    public void allocateQuota(JDBCConnection p_usedDbcon, long p_sizeRequested, DirectoryEntry p_entry, String p_commonParent, Context p_context) throws InternalException, QuotaExceededException
    {
        // The context's pending changes are posted first; a StorageServerException from that is
        // wrapped as InternalException before any quota work starts.
        try
        {
            ((ContextImpl)p_context).postChanges(true);
        }
        catch(StorageServerException l_sse)
        {
            throw new InternalException("DirectoryEntrySql:539", l_sse);
        }

        // A null, empty or "/" common parent means no limit on which ancestors are checked;
        // otherwise ancestors at or above it are skipped below.
        boolean l_hasCommonParent = (p_commonParent != null && p_commonParent.length() > 0 && !p_commonParent.equals("/"));
        Vector l_pathBinds = new Vector();

        JDBCConnection l_requestDbcon = null;

        Timestamp l_now = ServletUtil.getGMT();
        PreparedStatement l_stmt = null;
        JDBCResultSetWrapper l_rset = null;

        // For an entry directly under "/", a pre-overwrite name replaces the current name for the
        // quota lookup; for example "/docs" with pre-overwrite name "/old" is looked up as "/old".
        // Deeper entries always use their own name.
        String l_nameToUse = p_entry.getName();
        if (FileSystemUtil.getParentFullName(p_entry.getName()).equals("/"))
        {
            //top level entry: use the pre-overwrite name when there is one
            if (p_entry.getPreOverwriteName() != null)
            {
                l_nameToUse = p_entry.getPreOverwriteName();
            }
        }

        try
        {
            // getAvailableQuota returns rows whose first five columns are read below as quota,
            // size, sum, file ID and full path.
            DirectorySql l_dirSql = (DirectorySql) p_usedDbcon.sqlClassLookup("com.bridelin.fileSystem.Directory");
            l_rset = l_dirSql.getAvailableQuota( p_usedDbcon, p_entry.getID(),  l_nameToUse,
                                                 ((VirtualServerImpl) p_entry.getVirtualServer()).getID());

            // Each pass of the outer loop must look up a strictly shorter name; starting at
            // Integer.MAX_VALUE lets the first pass through, and a name that fails to shrink
            // throws instead of looping forever. The loop also stops once the name is one
            // character or less, such as "/".
            int l_lastCycleNameLength = Integer.MAX_VALUE;

            while( l_nameToUse.length() > 1 )
            {
                if( l_nameToUse.length() >= l_lastCycleNameLength )
                {
                    throw new InternalException("Implementation error");
                }
                l_lastCycleNameLength = l_nameToUse.length();

                boolean l_quotaQueryReturnedSomeData = false;

                while( l_rset.next() )
                {
                    l_quotaQueryReturnedSomeData = true;
                    long l_quota = l_rset.getLong(1);
                    long l_size = l_rset.getLong(2);
                    long l_sum = l_rset.getLong(3);
                    int l_fileID = l_rset.getInt(4);
                    String l_fullpath = l_rset.getString(5);
                    if( l_hasCommonParent
                    &&  !l_fullpath.startsWith( p_commonParent)
                    &&  !p_commonParent.startsWith( l_fullpath ))
                    {
                        if( l_fullpath.equals( p_commonParent ))
                        {
                            throw new InternalException("DirectoryEntrySql:583 - Invalid Common Parent.");
                        }
                    }

                    // don't allocate for the common parent or above it
                    if( l_hasCommonParent && l_fullpath.length() <= p_commonParent.length())
                    {
                        continue;
                    }

                    // a negative quota means no limit
                    if( l_quota >= 0 && p_sizeRequested > 0 && l_quota < l_size + l_sum + p_sizeRequested )
                    {
                        throw new QuotaExceededException(p_context);
                    }

                    // Each checked row adds one file ID, and each ID later gets its own
                    // reservation row.
                    l_pathBinds.add( Integer.valueOf(l_fileID) );
                }

                //No directory posted with this name, so see if we should look by parent:
                if (!l_quotaQueryReturnedSomeData)
                {

                    if (l_rset != null)
                    {
                        l_rset.close();
                        l_rset = null;
                    }

                    // Whether to fall back to the lowest existing parent is left to DirectorySql;
                    // when it says no, allocation goes ahead with no IDs collected.
                    if (l_dirSql.needParentQuotaIfEntryNotExists())
                    {
                        //the folder doesn't exist, so use the lowest existing parent folder
                        Directory l_parent = null;
                        try
                        {
                            l_parent = InternalFileSystemUtil.findLowestExistingParent(p_entry.getVirtualServer(), l_nameToUse, p_context);
                            // Reaching the root or finding no parent ends the search with whatever
                            // IDs were collected, possibly none.
                            if (l_parent == null || l_parent instanceof RootDirectory)
                            {
                                break;
                            }
                        }
                        catch (StorageServerException l_e)
                        {
                            throw new InternalException(l_e);
                        }

                        // The parent's name is shorter than the current one, which keeps the
                        // loop's shrinking-name check satisfied on the next pass.
                        l_nameToUse = l_parent.getName();
                        l_rset = l_dirSql.getAvailableQuota( p_usedDbcon, l_parent.getID(), l_nameToUse,
                                                       ((VirtualServerImpl) p_entry.getVirtualServer()).getID());
                    }
                    else
                    {
                        break;
                    }

                }
                else
                {
                    //quota rows were found for this name
                    break;
                }

            }
        }
        finally
        {
            // Closes whichever result set is current, whether the loop ended normally or by an
            // exception.
            if (l_rset != null) l_rset.close();
        }

        int l_numPaths = l_pathBinds.size();
        // Reserves a contiguous block of IDs from the "xyf_size_offset" sequence, one per
        // collected file ID; for three ancestors and a block starting at 500, the offsets are 500,
        // 501 and 502.
        int l_requestID = SequenceGenerator.getRangeBegin("xyf_size_offset", l_numPaths);

        try {
            try
           {
               // A second connection from the same pool lets the reservation rows commit at once,
               // independent of whether the caller's transaction later commits or rolls back; once
               // committed they count in the XYF_SIZE_OFFSET sum that searches in this class
               // report.
               l_requestDbcon = JDBCConnectionPool.borrowConnection( p_usedDbcon.getPoolID() );
               try
               {
                  // Every row gets the same request time and the full requested size, so each
                  // ancestor is charged the whole amount.
                  l_stmt = l_requestDbcon.prepareStatement( "INSERT INTO XYF_SIZE_OFFSET (OFFSET_ID, REQ_TIME, FILE_ID, USED_FLAG, FILE_SIZE) VALUES (?,?,?,'Y', ?)");
                  for( int i=0;i<l_numPaths;i++)
                  {
                     int l_index =1;
                     l_stmt.setInt( l_index, l_requestID + i );
                     l_index++;
                     l_stmt.setTimestamp( l_index, l_now );
                     l_index++;
                     l_stmt.setInt( l_index, ((Integer)l_pathBinds.get(i)).intValue( ));
                     l_index++;
                     l_stmt.setLong( l_index, p_sizeRequested);
                     l_stmt.addBatch();
                  }
                  l_stmt.executeBatch();
                  // Commit comes before returning the connection to the pool; nulling
                  // l_requestDbcon afterwards stops the outer finally from rolling back and
                  // returning it a second time.
                  l_requestDbcon.commit();
                  l_stmt.close();
                  l_stmt = null;
                  JDBCConnectionPool.returnConnection( l_requestDbcon );
                  l_requestDbcon = null;
                }
               finally
               {
                     if( l_stmt != null )
                     {
                        l_stmt.close( );
                     }
               }
           }
           finally
           {
               // Reached with a non-null connection only when something failed before the commit
               // path finished, so the partial batch is rolled back before the connection goes
               // back to the pool.
               if (l_requestDbcon != null)
               {
                   l_requestDbcon.rollback();
                   JDBCConnectionPool.returnConnection( l_requestDbcon );
               }
           }
      }
      catch( SQLException l_sqe )
      {
         throw new InternalException( "DirectoryEntrySql:581", l_sqe );
      }

    try
    {
        try
        {
            // Copies the just-committed reservation rows into XYF_SIZE_OFFSET_COMMITTED on the
            // caller's own connection, so this copy commits or rolls back with the caller's
            // transaction. The half-open range covers exactly the reserved block, 500 up to but
            // not including 503 in the example above.
            l_stmt = p_usedDbcon.prepareStatement("INSERT INTO XYF_SIZE_OFFSET_COMMITTED (OFFSET_ID, FILE_ID, FILE_SIZE) "
                                                  + "SELECT OFFSET_ID, FILE_ID, FILE_SIZE FROM XYF_SIZE_OFFSET "
                                                  + "WHERE OFFSET_ID >= ? AND OFFSET_ID < ? ");

            l_stmt.setInt( 1, l_requestID);
            l_stmt.setInt( 2, (l_requestID + l_numPaths));
            int l_count = l_stmt.executeUpdate();
            // The copy must match the reservation count exactly; a mismatch throws
            // InternalException rather than leaving a partial charge.
            if ( l_count != l_numPaths) {
                throw new InternalException( "DirectoryEntrySql:593 internal error, update count != num directories" );
            }

        }
        finally
        {
            if (l_stmt != null)
            {
                l_stmt.close();
            }
        }
    }
    catch(SQLException l_sqe)
    {
        throw new InternalException("DirectoryEntrySql:601", l_sqe);
    }

       ((ContextImpl)p_context).addObserver(new RollbackAllocateQuotaObserver(this,p_usedDbcon.getPoolID(),l_requestID,l_numPaths));
    } // allocateQuota

    /**
     * Deletes the reservation rows p_startingOffsetID up to p_startingOffsetID + p_numOffsetID - 1
     * from XYF_SIZE_OFFSET on its own pooled connection and commits at once; rows in
     * XYF_SIZE_OFFSET_COMMITTED are not touched here. With a count of zero the batch is empty.
     */
    public void deallocateQuota( String p_connectionPoolID, int p_startingOffsetID, int p_numOffsetID ) throws InternalException
    {
    JDBCConnection l_requestDbcon = null;
    PreparedStatement l_stmt = null;
        try
        {
            try
           {
               l_requestDbcon = JDBCConnectionPool.borrowConnection( p_connectionPoolID );
               try
               {
                  l_stmt = l_requestDbcon.prepareStatement( "DELETE FROM XYF_SIZE_OFFSET WHERE OFFSET_ID = ?");
                  // One batched DELETE per offset ID, matching how allocateQuota inserted them one
                  // row per ID.
                  for( int i=0;i<p_numOffsetID;i++)
                  {
                     int l_index =1;
                     l_stmt.setInt( l_index, p_startingOffsetID + i );
                     l_index++;
                     l_stmt.addBatch();
                  }
                  l_stmt.executeBatch();
                  // Commit then return, mirroring allocateQuota; nulling the connection keeps the
                  // outer finally from rolling back and returning it again.
                  l_requestDbcon.commit();
                  l_stmt.close();
                  l_stmt = null;
                  JDBCConnectionPool.returnConnection( l_requestDbcon );
                  l_requestDbcon = null;
                }
               finally
               {
                     if( l_stmt != null )
                     {
                        l_stmt.close( );
                     }
               }
           }
           finally
           {
               // On failure the delete is rolled back and the connection still goes back to the
               // pool before the SQLException is wrapped.
               if (l_requestDbcon != null)
               {
                   l_requestDbcon.rollback();
                   JDBCConnectionPool.returnConnection( l_requestDbcon );
               }
           }
      }
      catch( SQLException l_sqe )
      {
         throw new InternalException( "DirectoryEntrySql:581", l_sqe );
      }
    }

    /**
     * Replaces an entry's owner flags and its whole ACE list with ones derived from another entry,
     * in three statements run in one call: update the owner flags, delete every ACE of p_fileID,
     * then copy p_fromFileID's ACEs that have any child-inherit flag set. Each copied ACE uses the
     * source's child-inherit flags as both its direct and its child-inherit flags; unlike
     * commonInsertLogic, principal 1 is copied only when it has an inheritable flag.
     */
    public void inheritPermissionsFromParent(JDBCConnection p_dbcon, boolean p_fromOwnerDeleteable, boolean p_fromOwnerWriteable, boolean p_fromOwnerChildInheritDeleteable, boolean p_fromOwnerChildInheritWriteable, int p_fileID, int p_fromFileID) throws InternalException
    {
        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILES " +
                                                  "SET OWNER_DELETE_FLAG = ?, OWNER_WRITE_FLAG = ?, " +
                                                  "OWNER_INHERIT_DELETE_FLAG = ?, OWNER_INHERIT_WRITE_FLAG = ? " +
                                                  "WHERE FILE_ID = ?; " +
                                                  "DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?; " +
                                                  "INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, " +
                                                  " READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
                                                  " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " +
                                                  "CHILD_INHERIT_PERMISSION_FLAG) " +
                                                  " SELECT ?, PRINCIPAL_ID, " +
                                                  " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " +
                                                  "CHILD_INHERIT_PERMISSION_FLAG, " +
                                                  " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " +
                                                  "CHILD_INHERIT_PERMISSION_FLAG " +
                                                  " FROM XYF_ENTRY_ACLS " +
                                                  " WHERE FILE_ID = ? AND (CHILD_INHERIT_READ_FLAG = ? OR CHILD_INHERIT_WRITE_FLAG = ? OR "+
                                                  "CHILD_INHERIT_DELETE_FLAG = ? " +
                                                  " OR CHILD_INHERIT_PERMISSION_FLAG = ?);"
                                                  );



                // Positions 1 to 4 take the owner flags given by the caller as "Y" or "N".
                if (p_fromOwnerDeleteable) { l_stmt.setString(1, "Y"); }
                else { l_stmt.setString(1, "N"); }

                if (p_fromOwnerWriteable) { l_stmt.setString(2, "Y"); }
                else { l_stmt.setString(2, "N"); }

                if (p_fromOwnerChildInheritDeleteable) { l_stmt.setString(3, "Y"); }
                else { l_stmt.setString(3, "N"); }

                if (p_fromOwnerChildInheritWriteable) { l_stmt.setString(4, "Y"); }
                else { l_stmt.setString(4, "N"); }

                // Positions 5, 6 and 7 all take the target ID: the UPDATE, the DELETE and the
                // FILE_ID written into each copied row.
                l_stmt.setInt(5, p_fileID);
                l_stmt.setInt(6, p_fileID);
                l_stmt.setInt(7, p_fileID);
                l_stmt.setInt(8, p_fromFileID); //inherit from the parent entry's ACEs
                // Positions 9 to 12 bind "Y" for the four child-inherit tests, so a source ACE
                // with all four flags 'N' is not copied.
                l_stmt.setString(9, "Y");
                l_stmt.setString(10, "Y");
                l_stmt.setString(11, "Y");
                l_stmt.setString(12, "Y");
                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {   l_stmt.close(); }
            }
        }
        catch(SQLException l_se)
        {
            throw new InternalException("DirectoryEntrySql:60", l_se);
        }
    }//inheritPermissionsFromParent


    /**
     * Merges the permissions from the given entry to this entry, for the purpose of collaboration.
     * The target entry's owner and owner flags in XYF_FILES are replaced by those of the merge-from entry.
     */
    public void mergePermissionsForCollaboration(JDBCConnection p_dbcon,
                                                 int p_fileID, int p_oldOwnerPrincipalID, boolean p_fileOwnerWriteFlag, boolean p_fileOwnerDeleteFlag,
                                                 boolean p_fileOwnerInheritWriteFlag, boolean p_fileOwnerInheritDeleteFlag,
                                                 int p_mergeFromFileID, int p_mergeFromFileOwnerPrincipalID, boolean p_mergeFromFileOwnerInheritWriteFlag, boolean p_mergeFromFileOwnerInheritDeleteFlag
                                                 ) throws InternalException
    {
        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement(""
                // 1. if the owner changes, give the old owner full access through an existing ACE ...
                +"UPDATE XYF_ENTRY_ACLS SET READ_FLAG = 'Y', "
                +"WRITE_FLAG = CASE WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE ? END, "
                +"DELETE_FLAG = CASE DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE ? END, "
                +"PERMISSION_FLAG = 'Y', "
                +"CHILD_INHERIT_READ_FLAG = 'Y', "
                +"CHILD_INHERIT_WRITE_FLAG = CASE CHILD_INHERIT_WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE ? END, "
                +"CHILD_INHERIT_DELETE_FLAG = CASE CHILD_INHERIT_DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE ? END, "
                +"CHILD_INHERIT_PERMISSION_FLAG = 'Y' "
                +"WHERE FILE_ID = ? /* file id */ "
                +" AND PRINCIPAL_ID = ? /* old owner principal id */ "
                +" AND 'Y' = ? /* is owner changed */; "

                // ... or through a new ACE built from the owner flags in XYF_FILES
                +"INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, "
                +" CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) "
                +" SELECT FILE_ID, CAST (? AS INTEGER) /* old owner principal id */, 'Y', OWNER_WRITE_FLAG, OWNER_DELETE_FLAG, 'Y',   "
                +" 'Y', OWNER_INHERIT_WRITE_FLAG, OWNER_INHERIT_DELETE_FLAG, 'Y' "
                +" FROM XYF_FILES XF "
                +" WHERE FILE_ID = ? /* file id */ "
                +" AND 'Y' = ? /* is owner changed */ "
                +" AND NOT EXISTS "
                +"  (SELECT 1 FROM XYF_ENTRY_ACLS XEA2 "
                +"   WHERE XEA2.FILE_ID = ? /* file id */ AND XEA2.PRINCIPAL_ID = ? /* old owner principal id */); "

                // 2. take over the owner and owner flags of the merge-from entry
                +"UPDATE XYF_FILES SET OWNER_PRINCIPAL_ID = ?, "
                +"OWNER_WRITE_FLAG = ?, OWNER_DELETE_FLAG = ?, "
                +"OWNER_INHERIT_WRITE_FLAG = ?, OWNER_INHERIT_DELETE_FLAG = ? "
                +"WHERE FILE_ID = ? /* file id */; "

                // 3. for principals with ACEs on both entries, add the merge-from entry's inheritable permissions
                +"UPDATE XYF_ENTRY_ACLS SET "
                +" READ_FLAG = "
                +" (SELECT CASE XYF_ENTRY_ACLS.READ_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_READ_FLAG END "
                +"  FROM XYF_ENTRY_ACLS XEA2 "
                +"  WHERE XEA2.FILE_ID = ? /* merge from file id */ "
                +"  AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID), "
                +" WRITE_FLAG = "
                +"  (SELECT CASE XYF_ENTRY_ACLS.WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_WRITE_FLAG END "
                +"   FROM XYF_ENTRY_ACLS XEA2 "
                +"   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
                +"   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID), "
                +" DELETE_FLAG = "
                +"  (SELECT CASE XYF_ENTRY_ACLS.DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_DELETE_FLAG END "
                +"   FROM XYF_ENTRY_ACLS XEA2 "
                +"   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
                +"   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID), "
                +" PERMISSION_FLAG = "
                +"  (SELECT CASE XYF_ENTRY_ACLS.PERMISSION_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_PERMISSION_FLAG END "
                +"   FROM XYF_ENTRY_ACLS XEA2 "
                +"   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
                +"   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID), "
                +" CHILD_INHERIT_READ_FLAG = "
                +"  (SELECT CASE XYF_ENTRY_ACLS.CHILD_INHERIT_READ_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_READ_FLAG END "
                +"   FROM XYF_ENTRY_ACLS XEA2 "
                +"   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
                +"   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID), "
                +" CHILD_INHERIT_WRITE_FLAG = "
                +"  (SELECT CASE XYF_ENTRY_ACLS.CHILD_INHERIT_WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_WRITE_FLAG END "
                +"   FROM XYF_ENTRY_ACLS XEA2 "
                +"   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
                +"   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID), "
                +" CHILD_INHERIT_DELETE_FLAG = "
                +"  (SELECT CASE XYF_ENTRY_ACLS.CHILD_INHERIT_DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_DELETE_FLAG END "
                +"   FROM XYF_ENTRY_ACLS XEA2 "
                +"   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
                +"   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID), "
                +" CHILD_INHERIT_PERMISSION_FLAG = "
                +"  (SELECT CASE XYF_ENTRY_ACLS.CHILD_INHERIT_PERMISSION_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_PERMISSION_FLAG END "
                +"   FROM XYF_ENTRY_ACLS XEA2 "
                +"   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
                +"   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID) "
                +" WHERE FILE_ID = ? /* file id */ "
                +" AND EXISTS "
                +"  (SELECT 1 FROM XYF_ENTRY_ACLS XEA3 "
                +"   WHERE XEA3.FILE_ID = ? /* merge from file id */ "
                +"   AND XEA3.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID); "

                // 4. principals only on the merge-from entry get its inheritable permissions as new ACEs
                +"INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, "
                +" CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) "
                +" SELECT CAST(? AS INTEGER) /* file id */, PRINCIPAL_ID, CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, "
                +"  CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG "
                +" FROM XYF_ENTRY_ACLS XEA2 "
                +" WHERE FILE_ID = ? /* merge from file id */ "
                +" AND NOT EXISTS "
                +"  (SELECT 1 FROM XYF_ENTRY_ACLS XEA3 "
                +"   WHERE XEA3.FILE_ID = ? /* file id */ AND XEA3.PRINCIPAL_ID = XEA2.PRINCIPAL_ID); ");

                 // Binding order follows the four steps: 1 to 7 for the old owner's ACE update, 8
                 // to 12 for the fallback insert, 13 to 18 for the XYF_FILES owner update, 19 to
                 // 28 for the merge of shared principals and 29 to 31 for the insert of principals
                 // found only on the merge-from entry.
                 l_stmt.setString(1, p_fileOwnerWriteFlag?"Y":"N");
                 l_stmt.setString(2, p_fileOwnerDeleteFlag?"Y":"N");
                 l_stmt.setString(3, p_fileOwnerInheritWriteFlag?"Y":"N");
                 l_stmt.setString(4, p_fileOwnerInheritDeleteFlag?"Y":"N");
                 l_stmt.setInt(5, p_fileID);
                 l_stmt.setInt(6, p_oldOwnerPrincipalID);
                 // "Y" only when the owner actually changes; with old owner 12 and merge-from
                 // owner 12 this is "N", so both step-1 statements match no rows and the old owner
                 // gets no extra ACE.
                 l_stmt.setString(7, (p_oldOwnerPrincipalID == p_mergeFromFileOwnerPrincipalID)?"N":"Y"); // is owner changed
                 // The fallback insert runs before step 3 reads the ACEs, so when the merge-from
                 // entry also has an ACE for the old owner, that principal is handled by the merge
                 // in step 3 rather than duplicated in step 4.
                 l_stmt.setInt(8, p_oldOwnerPrincipalID);
                 l_stmt.setInt(9, p_fileID);
                 l_stmt.setString(10, (p_oldOwnerPrincipalID == p_mergeFromFileOwnerPrincipalID)?"N":"Y"); // is owner changed
                 l_stmt.setInt(11, p_fileID);
                 l_stmt.setInt(12, p_oldOwnerPrincipalID);
                 l_stmt.setInt(13, p_mergeFromFileOwnerPrincipalID);
                 // The target's OWNER_WRITE_FLAG and OWNER_DELETE_FLAG take the merge-from entry's
                 // inherit flags, as do its own inherit flags, so positions 14 to 17 bind the same
                 // two values twice.
                 l_stmt.setString(14, p_mergeFromFileOwnerInheritWriteFlag?"Y":"N");
                 l_stmt.setString(15, p_mergeFromFileOwnerInheritDeleteFlag?"Y":"N");
                 l_stmt.setString(16, p_mergeFromFileOwnerInheritWriteFlag?"Y":"N");
                 l_stmt.setString(17, p_mergeFromFileOwnerInheritDeleteFlag?"Y":"N");
                 l_stmt.setInt(18, p_fileID);
                 // Each of the eight flag subqueries in step 3 takes the merge-from ID. Every flag
                 // only ever turns on: one already 'Y' stays 'Y', otherwise it takes the
                 // merge-from ACE's matching child-inherit flag, so a target READ_FLAG 'N' with a
                 // merge-from CHILD_INHERIT_READ_FLAG 'Y' becomes 'Y'.
                 l_stmt.setInt(19, p_mergeFromFileID);
                 l_stmt.setInt(20, p_mergeFromFileID);
                 l_stmt.setInt(21, p_mergeFromFileID);
                 l_stmt.setInt(22, p_mergeFromFileID);
                 l_stmt.setInt(23, p_mergeFromFileID);
                 l_stmt.setInt(24, p_mergeFromFileID);
                 l_stmt.setInt(25, p_mergeFromFileID);
                 l_stmt.setInt(26, p_mergeFromFileID);
                 l_stmt.setInt(27, p_fileID);
                 // The EXISTS filter limits step 3 to principals that have ACEs on both entries,
                 // which also ensures every scalar subquery finds its row.
                 l_stmt.setInt(28, p_mergeFromFileID);
                 l_stmt.setInt(29, p_fileID);
                 l_stmt.setInt(30, p_mergeFromFileID);
                 l_stmt.setInt(31, p_fileID);
                 l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {   l_stmt.close(); }
            }
        }
        catch(SQLException l_se)
        {
            throw new InternalException("DirectoryEntrySql:1001", l_se);
        }
    }//mergePermissionsForCollaboration


    /**
     * Returns every ACE of the file as a wrapper holding the open statement and result set, which
     * the caller must close; columns are the principal ID followed by the eight flags in the order
     * read, write, delete, permission and their child-inherit forms. On SQLException both are
     * closed here before the wrapped exception is thrown.
     */
    public JDBCResultSetWrapper populateAccessControlEntry(JDBCConnection p_dbcon, int p_fileID) throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            l_stmt = p_dbcon.prepareStatement ("SELECT PRINCIPAL_ID, " +
                                               "       READ_FLAG, WRITE_FLAG, " +
                                               "       DELETE_FLAG, PERMISSION_FLAG, " +
                                               "       CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, " +
                                               "       CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG" +
                                               " FROM XYF_ENTRY_ACLS" +
                                               " WHERE FILE_ID = ?"
                                               );
            l_stmt.setInt(1, p_fileID);
            l_rset = l_stmt.executeQuery();
            return (p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset));
        }
        catch(SQLException l_se)
        {
            try{
                if (l_rset != null) { l_rset.close(); }
                if (l_stmt != null) {l_stmt.close();}
            }catch(SQLException l_sqe2){}
            throw new InternalException("DirectoryEntrySql:70", l_se);
        }
    }//populateAccessControlEntry


   /**
     * This returns the digest of the user's effective roles
     */
    public String getDocstoreUserDigest(JDBCConnection p_dbcon, int p_principalID) throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            try {
                // The row where ALT_PRINCIPAL_ID equals PRINCIPAL_ID is the one
                // updateCachedPrincipals writes first for the principal itself, so a principal
                // never cached returns null.
                l_stmt = p_dbcon.prepareStatement("SELECT DIGEST " +
                                                  "FROM XYF_CACHED_PRINCIPALS " +
                                                  "WHERE PRINCIPAL_ID = ? AND ALT_PRINCIPAL_ID = ? ");
                l_stmt.setInt(1, p_principalID);
                l_stmt.setInt(2, p_principalID);
                l_rset = l_stmt.executeQuery();
                if (l_rset.next())
                {
                    return l_rset.getString(1);
                }
                else
                {
                    return null;
                }
            }
            finally
            {
                // The finally block runs after the return value has been read, so the digest
                // string is returned after its result set is closed.
                if (l_rset != null) {l_rset.close();}
                if (l_stmt != null) {l_stmt.close();}
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("DirectoryEntrySql:1045",l_sqe);
        }
    }//getDocstoreUserDigest

   /**
     * This replaces the locally cached principal information
     */
    public void updateCachedPrincipals(JDBCConnection p_dbcon, int p_principalID, boolean p_isAuthenticated, String p_principalDigest, int[] p_groups) throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try {
                //first remove all the entries
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_CACHED_PRINCIPALS WHERE PRINCIPAL_ID = ? ");
                l_stmt.setInt(1, p_principalID);
                l_stmt.execute();
                l_stmt.close();
                l_stmt = null;

                //now insert the rows
                l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_CACHED_PRINCIPALS (PRINCIPAL_ID, ALT_PRINCIPAL_ID, DIGEST) VALUES (?,?,?) ");
                l_stmt.setInt(1, p_principalID);
                l_stmt.setInt(2, p_principalID);
                l_stmt.setString(3, p_principalDigest);
                l_stmt.executeUpdate();

                //and add in the public principal:
                l_stmt.setInt(1, p_principalID);
                l_stmt.setInt(2, 1);
                l_stmt.setString(3, p_principalDigest);
                l_stmt.executeUpdate();

                if (p_isAuthenticated)
                {
                    //add in the Authenticated Users principal:
                    l_stmt.setInt(1, p_principalID);
                    // Principal 3 is added only for authenticated users, so ACEs for principal 3
                    // never reach unauthenticated ones.
                    l_stmt.setInt(2, 3);
                    l_stmt.setString(3, p_principalDigest);
                    l_stmt.executeUpdate();
                }

                // One row per group ID; an empty array adds nothing beyond the rows above.
                for (int i=0; i<p_groups.length; i++)
                {
                    l_stmt.setInt(1, p_principalID);
                    l_stmt.setInt(2,p_groups[i]);
                    l_stmt.setString(3, p_principalDigest);
                    l_stmt.executeUpdate();
                }
            }
            finally
            {
                if (l_stmt != null) {l_stmt.close();}
            }

        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("DirectoryEntrySql:80",l_sqe);
        }
    }//updateCachedPrincipals


    /**
     * Searches for a single directory with the specified virtualServer and path.
     */
    public JDBCResultSetWrapper getDirectoryEntryWithRevisionFromFullPath(JDBCConnection p_dbcon,  int p_virtualServer, String p_href, String p_rootDir,
                                                                          String p_secondLevelDir, int p_revision,
                                                                          int p_accessingUserPrincipalID
                                                                          ) throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
             // if a specific file version cannot be found in xyf_file_versions, the other half of the outer join will be null
      l_stmt = p_dbcon.prepareStatement("SELECT XF.FILE_TYPE_CODE, XU.FULL_PATH, XF.FILE_ID, "
                                       +"  XU.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, XF.REVISIONABLE_FLAG, "
                                       +"  XF.OWNER_DELETE_FLAG, XF.OWNER_WRITE_FLAG, XF.CREATION_DATE, "
                                       +"  XF.CREATED_BY, XF.LAST_UPDATE_DATE, XF.LAST_UPDATED_BY, "
                                       +"  XF.FILE_SIZE, CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END AS QUOTA, "
                                       +"  XF.LOGGING_FLAG, XF.HAS_LOCKS, "
                                       +"  XF.HAS_DEAD_PROPERTIES, XF.LATEST_VERSION, "
                                       +"  XF.QUOTA_LOCKED, XF.TRASHCAN_PATH, XF.PRE_MOVE_NAME, XU.VIRTUAL_SERVER, "
                                       +" (SELECT COALESCE(MAX(READ_FLAG),'N') "
                                       +"  || COALESCE(MAX(WRITE_FLAG),'N') || COALESCE(MAX(DELETE_FLAG), 'N') "
                                       +"     || COALESCE(MAX(PERMISSION_FLAG), 'N') || COALESCE(MAX(CHILD_INHERIT_READ_FLAG),'N') "
                                       +"     || COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG),'N') || COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') "
                                       +"     || COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') || COALESCE(MAX(DIGEST), '00') || '#' "
                                       +"FROM XYF_ENTRY_ACLS XEA "
                                       +"   INNER JOIN XYF_CACHED_PRINCIPALS XCP ON "
                                       +"    XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID "
                                       +"   WHERE XCP.PRINCIPAL_ID = ? "
                                       +"    AND XEA.FILE_ID = XF.FILE_ID), "
                                       +"  XFV.FILE_VERSION_ID, XFV.CREATION_DATE, XFV.CREATED_BY,  "
                                       +"  XFV.VERSION, XB.BLOB_ID, XB.BLOB_SIZE, XB.DATA,  "
                                       +"  XB.STORAGE_STATE, XB.STORAGE_DATE, XB.STORAGE_LOCATION, "
                                        +"  XB.STORAGE_FILENAME, XB.TEMPORARY_STORAGE_LOCATION, "
                                        +"  XB.TEMPORARY_STORAGE_FILENAME, XB.REF_COUNT, XB.BLOB_STATE, "
                                       +"  XBU.PERIOD_START, XBU.BYTES_THIS_PERIOD, XBU.BYTES_TOTAL, "
                                        +"  XBU.BANDWIDTH_QUOTA, "
                                        +"  XB.DIGEST, XF.HIGHEST_VERSION, XF.VERSIONING_FLAGS, XF.CONTENT_LANGUAGE, "
                                        +"  XB.RECOVER_DATE, "
                                        +"  XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG, XFV.VER_COMMENT, "
                                        +"  XF.HAS_SUBSCRIPTIONS, "
                                        +"  XU.PATH_ID, XFV.LIFECYCLE_STATE, XF.ENTRY_ID, XB.VIRUSSCAN_DATE "
                                        + " FROM "
                                        +"  (((XYF_URLS XU LEFT JOIN XYF_FILES XF ON (XU.FILE_ID = XF.FILE_ID)) "
                                        +"  LEFT OUTER JOIN XYF_FILE_VERSIONS XFV ON (XF.FILE_ID = XFV.FILE_ID "
                                        +"   AND XFV.VERSION =  CASE WHEN ? = -1 THEN XF.LATEST_VERSION ELSE ? END)) "
                                        +"   LEFT OUTER JOIN XYF_BLOBS XB ON (XFV.BLOB_ID = XB.BLOB_ID)), "
                                        +"   XYF_BANDWIDTH_USAGE XBU "
                                        // the closest bandwidth row: root dir, second level dir, the entry itself, any ancestor below the second level, or '/'
                                        +"  WHERE XBU.BANDWIDTH_ID = (SELECT MAX(BANDWIDTH_ID) FROM "
                                        +" (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
                                        +"  UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
                                           +"  UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "
                                        +"  UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE (DIRECTORY >= (? || '/') AND DIRECTORY < (? || '0')) AND ? LIKE DIRECTORY || '/%' AND DIRECTORY_VIRTUAL_SERVER=? "
                                        +"  UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/') AS BWID) "
                                        +"AND XU.VIRTUAL_SERVER = ? "
                                        +"AND (XU.FULL_PATH = ?) ");
            // Position 1 is the accessing principal for the permission column; 2 and 3 both take
            // the revision for the -1 test and the explicit version.
            l_stmt.setInt(1, p_accessingUserPrincipalID);
            l_stmt.setInt(2, p_revision);
            l_stmt.setInt(3, p_revision);


            ((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_rootDir);
            l_stmt.setInt(5, p_virtualServer);

            ((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_secondLevelDir);
            l_stmt.setInt(7, p_virtualServer);

            ((JDBCPreparedStatement)l_stmt).setUTF8String(8, p_href);
            l_stmt.setInt(9, p_virtualServer);

               ((JDBCPreparedStatement)l_stmt).setUTF8String(10, p_secondLevelDir);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(11, p_secondLevelDir);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(12, p_href);
            l_stmt.setInt(13, p_virtualServer);

            // The final two binds select the single URL row: the virtual server and the exact full
            // path.
            l_stmt.setInt(14, p_virtualServer);
            ((JDBCPreparedStatement)l_stmt).setUTF8String(15, p_href);

            l_rset = l_stmt.executeQuery();
            // The wrapper owns the open statement and result set from here, and the caller must
            // close it.
            return (p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset));
        }
        catch(SQLException l_sqe)
        {
            try{
                if (l_rset != null) { l_rset.close();}
                if (l_stmt != null) {l_stmt.close();}
            }catch(SQLException l_sqe2){}
            throw new InternalException("DirectoryEntrySql:912",l_sqe);
        }
    }//getDirectoryEntryWithRevisionFromFullPath


    /**
    * Finds the version from the Version ID. We use this versionID to
    * retrieve the version number from XYF_FILE_VERSIONS and return this version number
    */
    public int findVersion(JDBCConnection p_dbcon, int p_ID, int p_VerID) throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            try{

                l_stmt = p_dbcon.prepareStatement("SELECT VERSION FROM XYF_FILE_VERSIONS WHERE FILE_ID = ? AND FILE_VERSION_ID = ?");
                l_stmt.setInt(1, p_ID);
                l_stmt.setInt(2, p_VerID);
                l_rset = l_stmt.executeQuery();

                if (l_rset.next()){
                    int l_iReturn = l_rset.getInt(1);
                    return l_iReturn;
                }
                else {
                    // A version ID that does not belong to p_ID, or does not exist, throws rather
                    // than returning a default number.
                    throw new InternalException("DirectoryEntrySql:818-Version Number not found for file id: "+Integer.toString(p_ID)+"and file version id: "+Integer.toString(p_VerID));
                }

            }
            finally
            {
                if (l_rset != null){
                    l_rset.close();
                    l_rset = null;
                }
                if (l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("DirectoryEntrySql:834",l_sqe);
        }

    }//findVersion



    /**
     * Builds the text of an entry search; it binds nothing. Placeholders appear in this order and
     * the caller's bind Vector must follow it: the two common table expression binds when
     * hierarchical, the accessing principal for the permission column, any in p_from, the inline
     * view SQL and p_where, then the LIMIT and OFFSET binds from getQueryRangeBinds.
     */
    public  String createSearchQueryCorePart(Vector p_inlineViews,
                                             String p_from,
                                             String p_where,
                                             String p_orderBy,
                                             boolean p_lockDBRow,
                                             QueryRange p_range,
                                             boolean p_hierarchical
                                             ) {
      // row locking cannot be combined with a query range
      if (p_lockDBRow && (p_range.getMin() != 1 || p_range.getMax() != -1)){
         // Row locking is allowed only with the full range of min 1 and max -1; for example a lock
         // with min 1 and max 50 throws InvalidParameterException.
         throw new InvalidParameterException("Incorrect parameters for method createDirEntQuerySql");
      }

      StringBuffer l_sql = new StringBuffer();

      // The recursive expression starts from the entry at the bound path and repeatedly adds rows
      // whose PARENT_ID is already in the set, so XU_RANGE ends up holding that entry and every
      // descendant.
      if (p_hierarchical){
        l_sql.append("WITH RECURSIVE XU_RANGE AS ( ");
        l_sql.append("  SELECT XU.FILE_ID ");
        l_sql.append("  FROM XYF_URLS XU ");
        l_sql.append("  WHERE XU.VIRTUAL_SERVER = ? AND XU.FULL_PATH = ? ");
        l_sql.append("  UNION ALL");
        l_sql.append("  SELECT XU.FILE_ID ");
        l_sql.append("  FROM XYF_URLS XU ");
        l_sql.append("  INNER JOIN XU_RANGE ON (XU.PARENT_ID = XU_RANGE.FILE_ID) ");
        l_sql.append(") ");
      }

      // The XYF_SIZE_OFFSET sum is the total of outstanding quota reservations for each entry and
      // is NULL when there are none; the indexed property columns are NULL for entries without an
      // XYF_INDEXED_PROPERTIES row.
      l_sql.append("SELECT XF.FILE_TYPE_CODE, XU.FULL_PATH, XF.FILE_ID, "
                  +"  XU.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, XF.REVISIONABLE_FLAG, "
                  +"  XF.OWNER_DELETE_FLAG, XF.OWNER_WRITE_FLAG, XF.CREATION_DATE, "
                  +"  XF.CREATED_BY, XF.LAST_UPDATE_DATE, XF.LAST_UPDATED_BY, "
                  +"  (SELECT SUM(XO.FILE_SIZE) FROM XYF_SIZE_OFFSET XO WHERE XO.FILE_ID = XU.FILE_ID), "
                  +"  XF.FILE_SIZE, "
                  +"  CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END AS QUOTA, "
                  +"  XF.LOGGING_FLAG, XF.HAS_LOCKS, "
                  +"  XF.HAS_DEAD_PROPERTIES, XF.LATEST_VERSION, "
                  +"  XF.QUOTA_LOCKED, XF.TRASHCAN_PATH, XF.PRE_MOVE_NAME, XU.VIRTUAL_SERVER, "
                   +" (SELECT COALESCE(MAX(READ_FLAG),'N') "
                   +"  || COALESCE(MAX(WRITE_FLAG),'N') || COALESCE(MAX(DELETE_FLAG), 'N') "
                   +"     || COALESCE(MAX(PERMISSION_FLAG), 'N') || COALESCE(MAX(CHILD_INHERIT_READ_FLAG),'N') "
                   +"     || COALESCE(MAX(CHILD_INHERIT_WRITE_FLAG),'N') || COALESCE(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') "
                   +"     || COALESCE(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') || COALESCE(MAX(DIGEST), '00') || '#' "
                   +"FROM XYF_ENTRY_ACLS XEA "
                   +"   INNER JOIN XYF_CACHED_PRINCIPALS XCP ON "
                   +"    XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID "
                   +"   WHERE XCP.PRINCIPAL_ID = ? "
                   +"    AND XEA.FILE_ID = XF.FILE_ID), "
                  +"  XF.HIGHEST_VERSION, "
                  +"  XF.VERSIONING_FLAGS, "
                  +"  XF.CONTENT_LANGUAGE, "
                  +"  XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG, "
                  +"  XF.HAS_SUBSCRIPTIONS, XU.PATH_ID, XF.LIFECYCLE_STATE, XF.ENTRY_ID, "
                  +"  XFIP.STRING1, XFIP.STRING2, XFIP.STRING3, XFIP.STRING4, XFIP.STRING5, "
                  +"  XFIP.LONG1, XFIP.LONG2, XFIP.LONG3, XFIP.LONG4, XFIP.LONG5, "
                  +"  XFIP.TIMESTAMP1, XFIP.TIMESTAMP2, XFIP.TIMESTAMP3, XFIP.TIMESTAMP4, XFIP.TIMESTAMP5, "
                  +"  XFIP.DISPLAY1, XFIP.DISPLAY2, XFIP.DISPLAY3, XFIP.DISPLAY4, XFIP.DISPLAY5, "
                  +"  XFIP.BIG_DECIMAL1, XFIP.BIG_DECIMAL2, XFIP.BIG_DECIMAL3, XFIP.BIG_DECIMAL4, XFIP.BIG_DECIMAL5 ");
      l_sql.append(" FROM ");

      // An empty lock string adds no table-level lock text; locking is done instead by the FOR
      // UPDATE OF XF clause below.
      getCreateDirectoryEntrySqlFromClause(l_sql, p_from, p_inlineViews, "" ,p_hierarchical);

      // WHERE 1=1 lets p_where be any run of fragments that each start with AND, as every
      // get...Where method in this class returns.
      l_sql.append(" WHERE 1=1 " );
      l_sql.append(p_where);

      if (StringUtils.isNotBlank(p_orderBy))
      {
         // No leading space is added, so p_where must end in a space, as the fragments here do, or
         // ORDER BY runs into the last token.
         l_sql.append("ORDER BY ");
         l_sql.append(p_orderBy);
      }

      if (p_lockDBRow)
      {
        l_sql.append(" FOR UPDATE OF XF ");
      }

      //add the query range clause (if relevant)
      if( p_range.getMin() != 1 || p_range.getMax() != -1 )
      {
        l_sql.append(" LIMIT ? ");
        if (p_range.getMin() != 1 )
        {
           // we need the offset because we're specifying a min != 1
          l_sql.append(" OFFSET ? ");
        }
      }

      return l_sql.toString();

    }//createSearchQueryCorePart


   /**
    * Binds the given values, in order, into the sql statement and runs the query.
    */
    public  JDBCResultSetWrapper bindDirectoryEntryQueryAndRun(JDBCConnection p_dbcon,
                                                               String p_sql,
                                                               Vector p_whereBinds) throws InternalException
    {
      // Binds each Vector element by its runtime type: a String[] carries a path or name, and its
      // first element is bound through setUTF8String; Integer, Long, byte[], Timestamp and
      // BigDecimal use their plain setters. An element of any other type, or null, binds nothing
      // but still uses up its position. The returned wrapper owns the open statement and result
      // set.
      PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            // The full SQL text is logged only when log level 29 is enabled.
            if(XSSLog.isEnabled(29))
            {
                XSSLog.log(29, "DirectoryEntry:1403", p_sql);
            }
            l_stmt = p_dbcon.prepareStatement(p_sql);
            int i = 1;
            for (Enumeration l_e = p_whereBinds.elements(); l_e.hasMoreElements();)
            {

                Object l_obj = l_e.nextElement();
                if (l_obj instanceof String)
                {
                    l_stmt.setString(i, (String)l_obj);
                }
                else if (l_obj instanceof Integer)
                {
                    l_stmt.setInt(i,((Integer)l_obj).intValue());
                }
                else if (l_obj instanceof String[])
                {
                    ((JDBCPreparedStatement)l_stmt).setUTF8String(i, ((String[])l_obj)[0]);
                }
                else if(l_obj instanceof Long)
                {
                    l_stmt.setLong(i, ((Long)l_obj).longValue());
                }
                else if(l_obj instanceof byte[])
                {
                    l_stmt.setBytes(i, (byte[])l_obj);
                }
                else if(l_obj instanceof Timestamp)
                {
                    l_stmt.setTimestamp(i, (Timestamp)l_obj);
                }
                else if(l_obj instanceof BigDecimal)
                {
                    l_stmt.setBigDecimal(i, (BigDecimal)l_obj);
                }


                i++;
            }//for

            l_rset = l_stmt.executeQuery();
            return (p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset));
        }
        catch(SQLException l_sqe)
        {
            try{
                if (l_rset != null) { l_rset.close();}
                if (l_stmt != null) {l_stmt.close();}
            }catch(SQLException l_sqe2){}
            InternalException l_ie = new InternalException("DirectoryEntrySql:120",l_sqe);
            // The failing SQL text is logged with the exception before it is thrown, since the
            // caller sees only the wrapped error.
            XSSLog.logException(0, "DirectoryEntrySql:110", "SQL Error in bindDirectoryEntryQueryAndRun ("+p_sql+")", l_ie);
            throw l_ie;
        }
    }//method


   /**
    * Counts the (readable) immediate children of a folder, together with the user's digest.
    */
    public JDBCResultSetWrapper getNumberReadableImmediateChildren(JDBCConnection p_dbcon, int p_parentFileId, int p_vserverID, int p_internalPrincipalID,  boolean p_readableOnly) throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        try
        {
            // COUNT(-1) counts rows like COUNT(*); the join limits the count to children in the
            // given virtual server that have both a URL row and a files row.
            String l_sql = " SELECT COUNT(-1) AS CNT FROM XYF_FILES XF, XYF_URLS XU "
                          +"WHERE XU.PARENT_ID = ? AND XU.VIRTUAL_SERVER = ? AND XF.FILE_ID = XU.FILE_ID  ";
            if(p_readableOnly)
               l_sql = l_sql + getReadableOnlyWhere();

            // The wrapper adds a DIGESTVIEW placeholder after the inner query, so the digest bind
            // must come last.
            l_sql = getNumberReadableImmediateChildrenSql(l_sql);

            //debugging:
            if(XSSLog.isEnabled(29))
            {
                XSSLog.log(29, "DirectoryEntry:1464", l_sql);
            }
            l_stmt = p_dbcon.prepareStatement(l_sql);

            // Bind order: parent ID, virtual server, then two principal binds when restricted to
            // readable entries, then the principal for the digest. Unrestricted that is three
            // binds; restricted, five.
            Vector<Integer> l_whereBinds = new Vector<Integer>();
            l_whereBinds.add(p_parentFileId);
            l_whereBinds.add(p_vserverID );

            if(p_readableOnly) {
                getReadableOnlyBinds(l_whereBinds, p_internalPrincipalID);

            }

            // for digest
            l_whereBinds.add(p_internalPrincipalID);

            // add the binds
            for (int i = 1 ; i <= l_whereBinds.size(); i++) {
                l_stmt.setInt(i, l_whereBinds.elementAt(i-1));
            }

            l_rset = l_stmt.executeQuery();
            // The single result row carries CNT and DIGEST; the wrapper owns the open statement
            // and result set.
            return (p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset));
        }
        catch(SQLException l_sqe)
        {
            try{
                if (l_rset != null) { l_rset.close();}
                if (l_stmt != null) {l_stmt.close();}
            }catch(SQLException l_sqe2){}
            throw new InternalException("DirectoryEntrySql:1416",l_sqe);
        }
    }//getNumberReadableImmediateChildren

    /**
    * Finds the number of additional duplicate XYF_FILES entries that exist
    */
    public JDBCResultSetWrapper getNumberOfDuplicateEntries(JDBCConnection p_dbcon, int p_entryId) throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // Counts pairs of rows, one with ENTRY_ID equal to p_entryId and one with its
            // negation. With one row at 5 and two rows at -5 the count is 1 × 2 = 2; with no row
            // at the given ID it is 0.
            l_stmt = p_dbcon.prepareStatement("SELECT COUNT(*) AS ROW_COUNT FROM XYF_FILES XYF_FILES_1"
                                              + " JOIN XYF_FILES XYF_FILES_2"
                                              + " ON XYF_FILES_1.ENTRY_ID = (-1 * XYF_FILES_2.ENTRY_ID)"
                                              + " AND XYF_FILES_1.ENTRY_ID = ?");

            l_stmt.setInt(1, p_entryId);
            l_rset = l_stmt.executeQuery();

            return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
        }
        catch(SQLException l_se)
        {
         try{
            if (l_rset != null) { l_rset.close();}
            if (l_stmt != null) {l_stmt.close();}
         }catch(SQLException l_sqe2){}
            throw new InternalException("DirectoryEntrySql:1433", l_se);
        }
    }//getNumberOfDuplicateEntries

    /**
     * An entry is readable when the accessing principal owns it or when any ACE for one of its
     * cached principals has READ_FLAG 'Y'. HAVING over the aggregate yields no row when no ACE
     * matches, so EXISTS is then false. Both placeholders take the principal ID, supplied by
     * getReadableOnlyBinds.
     */
    public  String getReadableOnlyWhere() {
      return
        " AND (XF.OWNER_PRINCIPAL_ID = ? OR EXISTS (SELECT 1 "
        +" FROM XYF_ENTRY_ACLS XEA "
        +" INNER JOIN XYF_CACHED_PRINCIPALS XCP ON "
        +"   XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID "
        +" WHERE XCP.PRINCIPAL_ID = ? "
        +"   AND XEA.FILE_ID = XF.FILE_ID "
        +" HAVING MAX(READ_FLAG) = 'Y') ) ";
    }//getReadableOnlyWhere

    /**
     * Adds the principal ID twice, matching the two placeholders in getReadableOnlyWhere.
     */
    public void getReadableOnlyBinds(Vector l_binds, int p_accessingUserID)
   {
     Integer l_int = p_accessingUserID;
        // first for ownership check
        // second for the cached principals in the aces check
     l_binds.addElement(l_int);
     l_binds.addElement(l_int);
   }//getReadableOnlyBinds


    /**
     * Restricts a search to one file ID; getVersioningPathBinds supplies the value.
     */
    public String getVersioningPathWhere()
   {
    return " AND XU.FILE_ID = ? ";
   }//getVersioningPathWhere

    /**
     * Restricts a search to one PATH_ID; getPathLookupBinds supplies the value.
     */
    public String getPathLookupWhere()
   {
    return " AND XU.PATH_ID = ? ";
   }//getPathLookupWhere

    /**
     * One bind, the file ID for getVersioningPathWhere.
     */
    public void getVersioningPathBinds(Vector p_binds, int p_fileID)
   {
      p_binds.addElement( p_fileID );
   }//getVersioningPathBinds

    /**
     * One bind, the path ID for getPathLookupWhere.
     */
    public void getPathLookupBinds(Vector p_binds, int p_pathID)
   {
     p_binds.addElement(p_pathID);
   }//getPathLookupBinds


   /**
    * Builds the where clause restricting the query to the virtual server and to the given depth below p_fullPath.
    */
   public  String getDepthAndFullPathWhere(int p_depth, String p_fullPath) {
         // Depth meanings as the code builds them: 0 matches the entry only, 1 the entry and its
         // immediate children, 3 the immediate children only, and 2 the entry and every
         // descendant; depth 2 on "" or "/" restricts only the virtual server. For depth 1 on "/a"
         // the result is " AND XU.VIRTUAL_SERVER = ? AND ( XU.FULL_PATH = ? OR XU.PARENT_ID =
         // (SELECT ...) ) ". Children of the root are found by PARENT_ID = 0 with no subquery.
         StringBuffer l_depthWhere = new StringBuffer();
        l_depthWhere.append(" AND XU.VIRTUAL_SERVER = ? ");

         // depth 2 on the root needs no path restriction
         if (!(p_depth == 2 && (p_fullPath.equals("") || p_fullPath.equals("/")))){
             l_depthWhere.append(" AND (");
            if (p_depth != 3){
               // the entry itself
               l_depthWhere.append(" XU.FULL_PATH = ? ");
               if (p_depth != 0){
                  l_depthWhere.append(" OR ");
               }
            }
            if (p_depth == 3 || p_depth == 1){
               // immediate children
               if (p_fullPath.equals("") || p_fullPath.equals("/")){
                  l_depthWhere.append(" XU.PARENT_ID = 0 ");
               }
               else{
                  l_depthWhere.append(" XU.PARENT_ID = (SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ?) ");
               }
            }
            else if (p_depth == 2){
               // all descendants
               l_depthWhere.append(" (XU.FULL_PATH >= (? || '/') AND XU.FULL_PATH < (? || '0')) ");
            }
            l_depthWhere.append(") ");
         }
        return l_depthWhere.toString();
   }//getDepthAndFullPathWhere


   /**
    * Adds the binds matching getDepthAndFullPathWhere().
    */
   public void getDepthAndFullPathBinds(int p_depth, Vector p_binds, int p_virtualServer, String p_href) throws InternalException {
      // Mirrors getDepthAndFullPathWhere step for step, so the two must change together. Paths go
      // in as one-element String[] so bindDirectoryEntryQueryAndRun uses setUTF8String for them.
      // Depth 2 on "/a" adds the virtual server and then "/a" three times; depth 1 on "/a" adds
      // the server, "/a", "/a" and the server again; depth 1 on "/" adds only the server and "/".
      p_binds.addElement(p_virtualServer);

      if (!(p_depth == 2 && (p_href.equals("") || p_href.equals("/")))){
              String[] l_set = {p_href};
         if (p_depth != 3){
            p_binds.addElement(l_set);
         }

         if (p_depth == 2){
            // lower and upper bound of the path prefix range
            p_binds.addElement(l_set);
            p_binds.addElement(l_set);
         }
         else if ((p_depth == 3 || p_depth == 1) ){
            if (!p_href.equals("") && !p_href.equals("/")){
               // binds for the parent lookup subquery
               p_binds.addElement(l_set);
               p_binds.addElement(p_virtualServer);
            }
         }
      }
   }

  /**
   * This generates the Common Table Expressions binds used by hierarchical queries.
   */
  public List getCommonTableExpBinds(int p_virtualServer, String p_rootDirFullPath) throws InternalException {
    // Returns the virtual server and the start path, matching the two placeholders of the WITH
    // RECURSIVE clause; a blank or "/" start path throws InternalException, so a hierarchical
    // search cannot start at the root.
    return getRecursiveBindsInternal(p_virtualServer, p_rootDirFullPath);
  }

   /**
    * Adds nothing, since getHierachicalUrlsTableReplacement contains no placeholders.
    */
   public void addDerivedHierarchicalTableBinds(Vector p_binds, int p_virtualServer, String p_rootDirFullPath) throws InternalException {
    // no derived table binds are needed here
  }

   /**
    * One placeholder for the parent file ID; this class has no matching bind method, so the caller
    * adds the value.
    */
   public  String getChildrenWhere() {
    return "AND XU.PARENT_ID = ? ";
   }

   /**
    * Excludes the row with the bound file ID from the results.
    */
   public  String getChildrenDepthInfinityWhere() {
    return "AND XF.FILE_ID != ? ";
   }

   /**
    * One bind, the file ID excluded by getChildrenDepthInfinityWhere.
    */
   public  void getChildrenDepthInfinityBinds(Vector p_binds, int p_fileID) {
    p_binds.addElement(p_fileID);
   }

   /**
    * Matches an entry ID and its negation; getEntryIDBinds supplies both.
    */
   public  String getEntryIDWhere() {
    return "AND (XF.ENTRY_ID = ? OR XF.ENTRY_ID = ?) ";
   }

   /**
    * Ascending path order puts a folder before its contents, since a path sorts before any longer
    * path that starts with it.
    */
   public  String getFullPathOrderBy() {
    return " XU.FULL_PATH ASC ";
   }

  /**
   * Adds the LIMIT and OFFSET binds that are added to the end of the sql statement.
   */
    public  void getQueryRangeBinds(QueryRange p_range, Vector p_binds)
   {
      // LIMIT gets one row more than expected so the caller can tell whether further results
      // exist; OFFSET skips min - 1 rows. If min is 11 and 10 rows are expected, LIMIT is 11 and
      // OFFSET 10. Both are added as Long and so bound with setLong.
      if( !p_range.equals(QueryRange.NO_RANGE) )
      {
         // we need to get back 1 more row so we know if there
         // are more results or now
         p_binds.addElement(p_range.getNumberOfRowsExpected()+1L);
         if (p_range.getMin() != 1)
         {
             p_binds.addElement(p_range.getMin()-1L);
         }
      }
   }

   /**
    * Binds the entry id and its negation, matching getEntryIDWhere().
    */
    public  void getEntryIDBinds(Vector p_binds, int p_entryID) {
      // For entry ID 17 this adds 17 and -17, filling the two placeholders of getEntryIDWhere.
      p_binds.addElement(p_entryID);
      p_binds.addElement(0-p_entryID);
    }


   /**
    * Whether entries can be locked through any access path.
    */
    public boolean canLockUsingAnyAccessPath() {
      // we can find using any path
      return true;
   }


   /**
    * Inserts a row for a null resource into the DeleteHistory table: revision 1, size 0 and no blob or storage location.
    */
    public void insertNullResourceIntoDeleteHistory(JDBCConnection p_dbcon, int p_fileVersionId, Timestamp p_deletionDate, int p_deletingUser, int p_fileID, String p_fullPath, int p_virtualServerID)

    throws InternalException {

        PreparedStatement l_stmt = null;
        try
        {
            try
            {
	        // The revision 1, size 0, blob -1, storage location -1 and empty storage filename are
	        // fixed in the SQL text; only the six values bound below vary.
	        l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_DELETE_HISTORY (FILE_VERSION_ID, FILE_ID, FULL_PATH, VIRTUAL_SERVER, "
	                                             + " REVISION, DELETION_DATE, FILE_SIZE, DELETING_PRINCIPAL_ID, "
	                                             + " BLOB_ID, STORAGE_LOCATION_ID, STORAGE_FILENAME ) "
	                                             + "VALUES (?,?,?,?,1,?,0,?,-1,-1,'')");
               // Bound in the column order of the INSERT: version ID, file ID, path, virtual
               // server, deletion date and deleting principal.
               int ii = 1;
               l_stmt.setInt(ii++,p_fileVersionId);
	        l_stmt.setInt(ii++,p_fileID);
	        ((JDBCPreparedStatement)l_stmt).setUTF8String(ii++,p_fullPath);
               l_stmt.setInt(ii++,p_virtualServerID);
	        l_stmt.setTimestamp( ii++, p_deletionDate );
               l_stmt.setInt(ii++,p_deletingUser);
               l_stmt.execute();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("DirectoryEntrySql:1836", l_sqe);
        }
    }//insertNullResourceIntoDeleteHistory



  /**
   * The from clause of a query that is not hierarchical.
   */
   protected void getCreateDirectoryEntrySqlFromClause(StringBuffer p_sql, String p_from, Vector p_inlineViews, String p_lock) {
    // The non-hierarchical form, which joins the plain XYF_URLS table.
    getCreateDirectoryEntrySqlFromClause(p_sql, p_from, p_inlineViews, p_lock, false);
   }

  /**
   * This puts the from clause of the directory entry sql together
   */
   protected void getCreateDirectoryEntrySqlFromClause(StringBuffer p_sql, String p_from, Vector p_inlineViews, String p_lock, boolean p_hierarchical) {
    // Only the first inline view is used: its SQL becomes the leading table and is joined to
    // XYF_FILES on the property owner, accepting the latest version or version number -1. Without
    // inline views XYF_FILES is the leading table. A non-empty p_lock is appended after each table
    // name.
    if (p_inlineViews != null && p_inlineViews.size() > 0) {
         CustomPropertyInlineView l_view = (CustomPropertyInlineView)p_inlineViews.elementAt(0);
         p_sql.append( l_view.getInlineViewsSql() );
      p_sql.append(" INNER JOIN XYF_FILES XF ");
      if (p_lock != null && p_lock.length() > 0) { p_sql.append(p_lock); }
      p_sql.append(" ON (");
         p_sql.append(l_view.getName());
         p_sql.append(".PROPERTY_OWNER_ID = XF.FILE_ID AND (");
         p_sql.append(l_view.getName());
         p_sql.append(".VERSION_NUMBER = XF.LATEST_VERSION OR ");
         p_sql.append(l_view.getName());
         p_sql.append(".VERSION_NUMBER = -1 )) ");
    }
    else {
      p_sql.append(" XYF_FILES XF ");
      if (p_lock != null && p_lock.length() > 0) { p_sql.append(p_lock); }
    }


    // For hierarchical searches XU is a subquery restricted to XU_RANGE, which exists only when
    // the WITH RECURSIVE clause was written at the front of the statement.
    if (p_hierarchical){
      p_sql.append(" INNER JOIN " + getHierachicalUrlsTableReplacement() + " XU ");
    }
    else {
      p_sql.append(" INNER JOIN XYF_URLS XU ");
    }
    if (p_lock != null && p_lock.length() > 0) { p_sql.append(p_lock); }
    p_sql.append(" ON (XU.FILE_ID = XF.FILE_ID) ");

    // Caller-supplied joins go after XF and XU are defined, so they can refer to either alias.
    p_sql.append(p_from);

    // A left join, so entries without indexed properties for their latest version still return,
    // with those columns NULL.
    p_sql.append(" LEFT OUTER JOIN XYF_INDEXED_PROPERTIES XFIP "
      +"      ON (XF.FILE_ID = XFIP.PROPERTY_OWNER_ID "// the indexed properties must match the latest version of the entry
      +"      AND XF.LATEST_VERSION = XFIP.VERSION_NUMBER "
      +"      AND XFIP.PROPERTY_OWNER_TYPE = 0) ");
   }//getCreateDirectoryEntrySqlFromClause

   protected String getNumberReadableImmediateChildrenSql(String p_sql) {
     // Cross joins the count with a one-row digest view; COALESCE yields '00' when the principal
     // has no cached rows, so one row comes back either way. The trailing placeholder is the
     // principal ID.
     return "SELECT * FROM ( " + p_sql +") SUMVIEW, "
       +"( SELECT COALESCE(MAX (XCP.DIGEST), '00') AS DIGEST FROM XYF_CACHED_PRINCIPALS XCP WHERE XCP.PRINCIPAL_ID = ? ) DIGESTVIEW ";
   }

    /**
    * Restricts XYF_URLS to the rows of the recursive XU_RANGE expression.
    */
    protected String getHierachicalUrlsTableReplacement() {
      // Refers to XU_RANGE, so it is valid only inside a statement that begins with the recursive
      // expression from createSearchQueryCorePart.
      return "(SELECT * FROM XYF_URLS "
        +" WHERE FILE_ID IN (SELECT * FROM XU_RANGE)) ";
    }

    protected List getRecursiveBindsInternal(int p_virtualServer, String p_startDirFullPath) throws InternalException {
      // Blank and "/" are refused; for "/a/b" on server 4 the list is [4, {"/a/b"}], the second
      // wrapped in an array so it is bound with setUTF8String.
      if (!StringUtils.isBlank(p_startDirFullPath) && !p_startDirFullPath.equals("/")) {
        List l_binds = new ArrayList(2);
        l_binds.add(Integer.valueOf(p_virtualServer));
        String[] l_set = {p_startDirFullPath};
        l_binds.add(l_set);
        return l_binds;
      }
      throw new InternalException("Invalid hierarchical query root: " + p_startDirFullPath);
    }
}//DirectoryEntrySql
