/*
 * Builds and runs the Firebird SQL that stores, changes, deletes, locks and looks up directory
 * entries across the XYF_FILES, XYF_URLS and XYF_ENTRY_ACLS tables and their related tables. Most
 * writes are sent as one EXECUTE BLOCK whose typed named parameters are bound positionally, so
 * several statements go to the server in a single call. Every method except deallocateQuota works
 * on a JDBCConnection supplied by the caller and never commits it, so transaction boundaries
 * belong to the caller. deallocateQuota borrows its own pooled connection and commits separately.
 * SQL failures are rethrown as InternalException wrapping the SQLException.
 */
package com.bridelin.fileSystem.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.installer.databases.firebird.FirebirdTableHandler;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.tables.XYF_FILES;
import com.bridelin.storageServer.tables.XYF_URLS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * Firebird subclass of the generic com.bridelin.fileSystem.sql.DirectoryEntrySql; it holds no
 * instance state, so one instance can serve any number of connections.
 */
public class DirectoryEntrySql extends com.bridelin.fileSystem.sql.DirectoryEntrySql
  {

  static
    {
    // Registers this class's header string with ClassVersionCache once, when the class is loaded.
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/fileSystem/sql/firebird/DirectoryEntrySql.java,v 51.9 2006/12/01 01:01:31 devuser Exp $");
    }

/**
 * commonDeleteLogic () - executes common logic used for deleting DirectoryEntry objects in the database.
 *
 * @param p_dbcon  (Required) JDBCConnection to the database.
 * @param p_fileID (Required) The file ID of the DirectoryEntry.
 **/

 public void commonDeleteLogic(JDBCConnection p_dbcon, int p_fileID)
  throws InternalException
  {
  // Kept outside the inner try so the finally block can close whatever statement was prepared,
  // even if binding or execution fails.
  PreparedStatement l_stmt = null;
  try
    {
    try
      {
      // Seven deletes in one block, all keyed on the same P_FILE_ID: the file row, its ACL rows,
      // the rows in the three property tables whose owner type is 0 and owner id is this file, its
      // URL row and its comment rows. Zero rows matching in any table is not an error, so deleting
      // an id that is already gone finishes quietly.
      l_stmt = p_dbcon.prepareStatement(
                          "EXECUTE BLOCK (P_FILE_ID INTEGER = ?) AS "

            + "BEGIN "

            + "DELETE FROM XYF_FILES WHERE FILE_ID = :P_FILE_ID; "
            + "DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = :P_FILE_ID; "
            + "DELETE FROM XYF_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = :P_FILE_ID; "
            + "DELETE FROM XYF_INDEXED_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = :P_FILE_ID; "
            + "DELETE FROM XYF_PROPERTY_NAMESPACES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = :P_FILE_ID; "
            + "DELETE FROM XYF_URLS WHERE FILE_ID = :P_FILE_ID; "
            + "DELETE FROM XYF_COMMENTS WHERE FILE_ID = :P_FILE_ID; "

            + "END" 
            );

      l_stmt.setInt(1, p_fileID); 

      // execute() is used rather than executeUpdate() because an EXECUTE BLOCK with no output
      // parameters produces no result set and its row count is not needed here.
      l_stmt.execute();
      }

    finally
      {
      // Closing here covers both the normal path and an SQLException; the exception then reaches
      // the outer catch and is wrapped.
      if (l_stmt != null)
        {l_stmt.close(); l_stmt = null;}
      }
    }

  catch (java.sql.SQLException l_se)
    {throw new InternalException("DirectoryEntrySql:73", l_se);}
  }


/**
 *
 * commonInsertLogic()
 *
 * Executes common logic used for insert directory entries in the database
 *
 * @param     p_dbcon                                 (Required) JDBCConnection to the database
 * @param     p_fileID                                (Required) The fileID for this row
 * @param     p_parentID                              (Required) Parent ID for the entry
 * @param     p_type                                  (Required) The resource type code.
 * @param     p_direntName                            (Required) The name of the directory entry.
 * @param     p_virtualServer                         (Required) The virtual server of the entry.
 * @param     p_ownerPrincipalID                      (Required) The owner of the resource.
 * @param     p_contentType                           (Required) MIME type.
 * @param     p_contentLanguage                       (Required) The resource's natural language.
 * @param     p_fileSize                              (Required) Disk usage in bytes of the resource.
 * @param     p_revisionable                          (Required) whether or not this resource is revisionable
 * @param     p_ownerChildInheritDeleteable           (Required) whether or not the permission to delete resources inherited by this resource is given.
 * @param     p_ownerChildInheritWriteable            (Required) whether or not the permission to write to resources inherited by this resource is given.
 * @param     p_versioningFlags                       (Required) an integer bitmask representing the resource's versioning flags.
 * @param     p_creationDate                          (Required) A java.sql.Timestamp
 * @param     p_createdBy                             (Required) principal ID of the user who created this resource
 * @param     p_lastUpdateDate                        (Required) A java.sql.Timestamp
 * @param     p_lastUpdatedBy                         (Required) principal ID of the user who last edited this resource
 * @param     p_logging                               (Required) the logging flag of this resource
 * @param     p_hasLocks                              (Required) a flag indicating whether this resource has a lock token
 * @param     p_hasDeadProperties                     (Required) a flag indicating whether this resource has dead properties
 * @param     p_latestVersion                         (Required) an integer representing the revision number of the latest revision
 * @param     p_quota                                 (Required) the quota of this directory, -1 for none
 * @param     p_quotaLocked                           (Required) whether this directory entry's quota is locked (i.e., whether its parent
 *                                                                      can change this directory entry's quota value)
 * @param     p_move                                  (Required) true if this directory entry is being moved
 * @param     p_trash                                 (Required) true if this directory entry has been moved to the trashcan, false otherwise
 * @param     p_preMoveName                           (Required) if p_trash is true, the original name that this directory had before it was moved into
 *                                                                      the trashcan, null otherwise
 * @param     p_trashCanPath                          (Required) if p_trash is true, the trashcan name string which this directory has been moved into, null otherwise
 * @param     p_fileName                              (Required) The name of this entry.
 * @param     p_inheritAceFromEntry                   (Optional) a FileSystemEntry from which ACL should be inherited;
 *                                                                              null to use the default security model
 * @param     p_highestVersion                        (Required) an integer representing the highest-numbered revision, including versions
 *                                                                              that have already been deleted.
 * @param     p_hasSubscriptions                      (Required) Flag indicating if this resource has any subscriptions.
 * @param     p_pathID                                (Required) The ID indicating the path this record will be added to.
 * @param     p_entryID                               (Required) The entry ID stored with this record
 **/

public void commonInsertLogic(JDBCConnection p_dbcon, int p_fileID, int p_parentID, String p_type, String p_direntName,
                                                          int p_virtualServer, int p_ownerPrincipalID, String p_contentType, String p_contentLanguage,
                                                          long p_fileSize,
                                                          boolean p_revisionable, boolean p_ownerChildInheritDeleteable,
                                                          boolean p_ownerChildInheritWriteable, int p_versioningFlags,
                                                          Timestamp p_creationDate, int p_createdBy, Timestamp p_lastUpdateDate, int p_lastUpdatedBy,
                                                          boolean p_logging,
                                                          boolean p_hasLocks,
                                                          boolean p_hasDeadProperties, int p_latestVersion, long p_quota,
                                                          boolean p_quotaLocked, boolean p_move, boolean p_trash, String p_preMoveName,
                                                          String p_trashCanPath, String p_fileName, DirectoryEntry p_inheritAceFromEntry, int p_highestVersion,
                                                          boolean p_hasSubscriptions, int p_pathID, int p_entryID
                                                          )
  throws InternalException
  {
  // Holds the tail of the XYF_ENTRY_ACLS insert. Each variant ends in "; " so the XYF_URLS insert
  // that follows it in the block stays a separate statement.
  String l_insertClause = "";
  // A null source or the RootDirectory both take the default path: one ACL row for principal 1
  // with every flag 'N', because P_SPECIAL is bound to 1 further down.
  boolean l_usePublicAce = p_inheritAceFromEntry == null || p_inheritAceFromEntry instanceof RootDirectory;

  // Three cases, decided by the kind of source entry. Default: a fixed row. Source is a
  // FileSystemDirectory and the entry is either new (not moving) or going to the trash: copy only
  // the inheritable rows. Anything else, such as a move out of the trash or a source that is not a
  // directory: copy the source's ACL rows unchanged.
  if(l_usePublicAce)
    {
    // Inserts a single row. :P_SPECIAL is the principal here, not a file id, so the principal
    // comes out as 1.
    l_insertClause = " VALUES (:P_FILE_ID, :P_SPECIAL, 'N', 'N', 'N', 'N', 'N', 'N', 'N', 'N'); ";
    }
  else if(p_inheritAceFromEntry instanceof FileSystemDirectory && (!p_move || p_trash))
    {
    //  insert the special user entry in case we have no ACL to copy
    l_insertClause = "SELECT :P_FILE_ID, PRINCIPAL_ID, " +
              "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, " +
              "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
              "FROM XYF_ENTRY_ACLS WHERE FILE_ID = :P_SPECIAL AND (" +
              "CHILD_INHERIT_READ_FLAG = 'Y' OR " +
              "CHILD_INHERIT_WRITE_FLAG = 'Y' OR " +
              "CHILD_INHERIT_DELETE_FLAG = 'Y' OR " +
              "CHILD_INHERIT_PERMISSION_FLAG = 'Y' OR PRINCIPAL_ID = 1) ; ";
    }
  else
    {
    // Copies every ACL row of the source (:P_SPECIAL = source file id) unchanged apart from
    // FILE_ID, so direct and child-inherit flags keep their own values.
    l_insertClause = "SELECT :P_FILE_ID, PRINCIPAL_ID, " +
              "READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
              "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " +
              "CHILD_INHERIT_PERMISSION_FLAG " +
              "FROM XYF_ENTRY_ACLS WHERE FILE_ID = :P_SPECIAL ; ";
    }

  // Declared before the outer try so the finally can close it however the preparation or execution
  // ends.
  PreparedStatement l_stmt = null;

  try
    {
    try
      {
      // Positional ? markers follow the order of the parameter declarations, so 31 binds are
      // needed, numbered 1 to 31 as declared. The string parameters take their SQL type from
      // FirebirdTableHandler.getDataType for the matching column. OWNER_DELETE_FLAG and
      // OWNER_INHERIT_DELETE_FLAG both receive P_OWNER_CHILD_INHERIT_DELETEABLE, and the two write
      // flags both receive P_OWNER_CHILD_INHERIT_WRITEABLE, so a new entry starts with matching
      // direct and inherited owner rights.
      l_stmt = p_dbcon.prepareStatement(
                        "EXECUTE BLOCK (P_FILE_ID INTEGER = ?, " +
                        "P_TYPE "                                 + FirebirdTableHandler.getDataType(XYF_FILES.FILE_TYPE_CODE) + " = ?, " +
                        "P_OWNER_PRINCIPAL_ID INTEGER = ?, " +
                        "P_CONTENT_TYPE "                 + FirebirdTableHandler.getDataType(XYF_FILES.MIME_TYPE) + " = ?, " +
                        "P_CONTENT_LANGUAGE "             + FirebirdTableHandler.getDataType(XYF_FILES.CONTENT_LANGUAGE) + " = ?, " +
                        "P_FILE_SIZE BIGINT = ?, " +
                        "P_REVISIONABLE VARCHAR(1) = ?, " +
                        "P_OWNER_CHILD_INHERIT_DELETEABLE VARCHAR(1) = ?, " +
                        "P_OWNER_CHILD_INHERIT_WRITEABLE VARCHAR(1) = ?, " +
                        "P_VERSIONING_FLAGS INTEGER = ?, " +
                        "P_CREATION_DATE TIMESTAMP = ?, " +
                        "P_CREATED_BY INTEGER = ?, " +
                        "P_LAST_UPDATE_DATE TIMESTAMP = ?, " +
                        "P_LAST_UPDATED_BY INTEGER = ?, " +
                        "P_LOGGING VARCHAR(1) = ?, " +
                        "P_HAS_LOCKS VARCHAR(1) = ?, " +
                        "P_HAS_DEAD_PROPERTIES VARCHAR(1) = ?, " +
                        "P_LATEST_VERSION INTEGER = ?, " +
                        "P_QUOTA BIGINT = ?, " +
                        "P_QUOTA_LOCKED VARCHAR(1) = ?, " +
                        "P_PRE_MOVE_NAME " + FirebirdTableHandler.getDataType(XYF_FILES.PRE_MOVE_NAME) + " = ?, " +
                        "P_TRASH_CAN_PATH " + FirebirdTableHandler.getDataType(XYF_FILES.TRASHCAN_PATH) + " = ?, " +
                        "P_HIGHEST_VERSION INTEGER = ?, " +
                        "P_HAS_SUBSCRIPTIONS VARCHAR(1) = ?, " +
                        "P_ENTRY_ID INTEGER = ?, " +
                        "P_SPECIAL INTEGER = ?, " +
                        "P_DIRENT_NAME " + FirebirdTableHandler.getDataType(XYF_URLS.FULL_PATH) + " = ?, " +
                        "P_PARENT_ID INTEGER = ?, " +
                        "P_FILE_NAME "+ FirebirdTableHandler.getDataType(XYF_URLS.FILE_NAME) + " = ?, " +
                        "P_VIRTUAL_SERVER INTEGER = ?, " +
                        "P_PATH_ID INTEGER = ? " +
                        ") AS " +
                        "BEGIN " +
                        "INSERT INTO XYF_FILES "+
                                "(FILE_ID, FILE_TYPE_CODE, OWNER_PRINCIPAL_ID, "+
                                " MIME_TYPE, CONTENT_LANGUAGE, FILE_SIZE, REVISIONABLE_FLAG, " +
                                " OWNER_DELETE_FLAG, OWNER_WRITE_FLAG, " +
                                " OWNER_INHERIT_DELETE_FLAG, OWNER_INHERIT_WRITE_FLAG, " +
                                " VERSIONING_FLAGS, " +
                                " CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, " +
                                " LAST_UPDATED_BY, LOGGING_FLAG, HAS_LOCKS, HAS_DEAD_PROPERTIES, " +
                                " LATEST_VERSION, QUOTA, QUOTA_LOCKED, " +
                                " PRE_MOVE_NAME, TRASHCAN_PATH, HIGHEST_VERSION, " +
                                " HAS_SUBSCRIPTIONS, ENTRY_ID) " +
                                " VALUES " +
                                "(:P_FILE_ID, :P_TYPE, :P_OWNER_PRINCIPAL_ID, " +
                                " :P_CONTENT_TYPE, :P_CONTENT_LANGUAGE, :P_FILE_SIZE, :P_REVISIONABLE, " +
                                " :P_OWNER_CHILD_INHERIT_DELETEABLE, :P_OWNER_CHILD_INHERIT_WRITEABLE, " +
                                " :P_OWNER_CHILD_INHERIT_DELETEABLE, :P_OWNER_CHILD_INHERIT_WRITEABLE, " +
                                " :P_VERSIONING_FLAGS, " +
                                " :P_CREATION_DATE, :P_CREATED_BY, :P_LAST_UPDATE_DATE, " +
                                " :P_LAST_UPDATED_BY, :P_LOGGING, :P_HAS_LOCKS, :P_HAS_DEAD_PROPERTIES, " +
                                " :P_LATEST_VERSION, :P_QUOTA, :P_QUOTA_LOCKED, " +
                                " :P_PRE_MOVE_NAME, :P_TRASH_CAN_PATH, :P_HIGHEST_VERSION, " +
                                ":P_HAS_SUBSCRIPTIONS, :P_ENTRY_ID); " +


                                "INSERT INTO XYF_ENTRY_ACLS " +
                                "(FILE_ID, PRINCIPAL_ID, " +
                                "READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
                                "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, " +
                                "CHILD_INHERIT_PERMISSION_FLAG) " +
                                 l_insertClause + 

                              "INSERT INTO XYF_URLS " +
                                 "(FILE_ID, FULL_PATH, PARENT_ID, FILE_NAME, VIRTUAL_SERVER, PATH_ID) VALUES " +
                                  "(:P_FILE_ID, :P_DIRENT_NAME, :P_PARENT_ID, :P_FILE_NAME, :P_VIRTUAL_SERVER, :P_PATH_ID); " +
                              "END");
      
      // The bind numbers below must stay in step with the declaration order in the block. Adding
      // or moving a parameter means renumbering every bind after it.
      l_stmt.setInt(1, p_fileID);
      l_stmt.setString(2, p_type);
      l_stmt.setInt(3, p_ownerPrincipalID);
      l_stmt.setString(4, p_contentType);
      l_stmt.setString(5, p_contentLanguage);
      l_stmt.setLong(6, p_fileSize);

      // Each Java boolean is stored as the one-character string "Y" or "N", matching the
      // VARCHAR(1) parameters and the 'Y'/'N' tests used in the ACL queries.
      if (p_revisionable)
        {l_stmt.setString(7, "Y");}
      else
        {l_stmt.setString(7, "N");}

      if (p_ownerChildInheritDeleteable)
        {l_stmt.setString(8, "Y");}
      else
        {l_stmt.setString(8, "N");}

      if (p_ownerChildInheritWriteable)
        {l_stmt.setString(9, "Y");}
      else
        {l_stmt.setString(9, "N");}

      l_stmt.setInt(10, p_versioningFlags);
      l_stmt.setTimestamp(11, p_creationDate);
      l_stmt.setInt(12, p_createdBy);
      l_stmt.setTimestamp(13, p_lastUpdateDate);
      l_stmt.setInt(14, p_lastUpdatedBy);

      if (p_logging)
        {l_stmt.setString(15, "Y");}
      else
        {l_stmt.setString(15, "N");}

      if (p_hasLocks)
        {l_stmt.setString(16, "Y");}
      else
        {l_stmt.setString(16, "N");}

      if (p_hasDeadProperties)
        {l_stmt.setString(17, "Y");}
      else
        {l_stmt.setString(17, "N");}

      l_stmt.setInt(18, p_latestVersion);

      // -1 is the "no quota" value from the caller and is stored as SQL NULL. For example, p_quota
      // 1048576 is stored as is, while -1 leaves QUOTA empty, and the lookup queries later turn
      // that back into -1.
      if (p_quota == -1)
        {l_stmt.setNull(19, java.sql.Types.BIGINT);}
      else
        {l_stmt.setLong(19, p_quota);}

      if (p_quotaLocked)
        {l_stmt.setString(20, "Y");}
      else
        {l_stmt.setString(20, "N");}
        
      ((JDBCPreparedStatement) l_stmt).setUTF8String(21, p_preMoveName);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(22, p_trashCanPath);
      // The next line's setUTF8String calls cast the statement to JDBCPreparedStatement, so the
      // connection must hand out that class or a ClassCastException is thrown.
      l_stmt.setInt(23, p_highestVersion);

      if (p_hasSubscriptions)
        {l_stmt.setString(24, "Y");}
      else
        {l_stmt.setString(24, "N");}

      l_stmt.setInt(25, p_entryID);

      // P_SPECIAL is bound to 1 in the default case and to the source entry's id otherwise,
      // matching its two roles in l_insertClause.
      if(l_usePublicAce)
        {l_stmt.setInt(26, 1);}
      else
        {l_stmt.setInt(26, p_inheritAceFromEntry.getID());}

      ((JDBCPreparedStatement) l_stmt).setUTF8String(27, p_direntName);
      l_stmt.setInt(28, p_parentID);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(29, p_fileName);
      l_stmt.setInt(30, p_virtualServer);
      l_stmt.setInt(31, p_pathID);

      // The three inserts run in one call. If a file id is inserted twice, whatever the tables do
      // with duplicates surfaces here as an SQLException.
      l_stmt.execute();
      }

    finally
      {
      // Closing in the finally means an SQLException still releases the statement before it is
      // wrapped below.
      if (l_stmt != null)
        {l_stmt.close(); l_stmt = null;}
      }
    }

  catch (java.sql.SQLException l_sqe)
    {
    throw new InternalException("DirectoryEntrySql:299", l_sqe);
    }
  }

/**
 * Rewrites every stored attribute of an existing entry, matched by p_ID, in XYF_FILES and XYF_URLS
 * in one block. If no row has that FILE_ID, both updates change nothing and no exception is
 * raised. Unlike commonInsertLogic, quota conversion is done in SQL, and a directory's stored size
 * is preserved.
 */
public void postChanges(JDBCConnection p_dbcon, String p_direntName, int p_parentID, String p_contentType, String p_contentLanguage, long p_quota, String p_type,
                              long p_fileSize, boolean p_revisionable, boolean p_ownerDeleteable, boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable,
                              boolean p_ownerChildInheritWriteable, Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_logging, boolean p_hasLocks,
                              boolean p_hasDeadProperties, int p_latestVersion, String p_preMoveName, boolean p_quotaLocked,
                              String p_trashCanPath, int p_ownerPrincipalID, String p_fileName, int p_ID, Timestamp p_creationDate, int p_createdBy,
                              int p_highestVersion, boolean p_hasSubscriptions, int p_flags, int p_pathID, String p_lifecycleState, int p_entryID)
  throws InternalException
  {
  // Declared before the try blocks so the finally can close it on every path.
  PreparedStatement l_stmt = null;
  
  try {
    try {
      // QUOTA uses NULLIF(:P_QUOTA,-1), so -1 becomes NULL on the server side. FILE_SIZE is left
      // unchanged when the type code is 'D'; for example, with p_type "D" and p_fileSize 500 the
      // stored size stays as it was, while "R" would store 500. Binds 1 to 31 follow the
      // declaration order, with P_ID at 27.
      l_stmt = p_dbcon.prepareStatement(
                        "EXECUTE BLOCK (P_CONTENT_TYPE " + FirebirdTableHandler.getDataType(XYF_FILES.MIME_TYPE) + " = ?, " +
                        "P_CONTENT_LANGUAGE " + FirebirdTableHandler.getDataType(XYF_FILES.CONTENT_LANGUAGE) + " = ?, " +
                        "P_QUOTA BIGINT = ?, " +
                        "P_TYPE " + FirebirdTableHandler.getDataType(XYF_FILES.FILE_TYPE_CODE) + " = ?, " +
                        "P_FILE_SIZE BIGINT = ?, " +
                        "P_REVISIONABLE VARCHAR(1) = ?, " +
                        "P_OWNER_DELETEABLE VARCHAR(1) = ?, " +
                        "P_OWNER_WRITEABLE VARCHAR(1) = ?, " +
                        "P_OWNER_CHILD_INHERIT_DELETEABLE VARCHAR(1) = ?, " +
                        "P_OWNER_CHILD_INHERIT_WRITEABLE VARCHAR(1) = ?, " +
                        "P_LAST_UPDATE_DATE TIMESTAMP = ?, " +
                        "P_LAST_UPDATED_BY INTEGER = ?, " +
                        "P_LOGGING VARCHAR(1) = ?, " +
                        "P_HAS_LOCKS VARCHAR(1) = ?, " +
                        "P_HAS_DEAD_PROPERTIES VARCHAR(1) = ?, " +
                        "P_LATEST_VERSION INTEGER = ?, " +
                        "P_PRE_MOVE_NAME " + FirebirdTableHandler.getDataType(XYF_FILES.PRE_MOVE_NAME) + " = ?, " +
                        "P_QUOTA_LOCKED VARCHAR(1) = ?, " +
                        "P_TRASH_CAN_PATH " + FirebirdTableHandler.getDataType(XYF_FILES.TRASHCAN_PATH) + " = ?, " +
                        "P_OWNER_PRINCIPAL_ID INTEGER = ?, " +
                        "P_CREATION_DATE TIMESTAMP = ?, " +
                        "P_CREATED_BY INTEGER = ?, " +
                        "P_HIGHEST_VERSION INTEGER = ?, " +
                        "P_HAS_SUBSCRIPTIONS VARCHAR(1) = ?, " +
                        "P_ENTRY_ID INTEGER = ?, " +
                        "P_FLAGS INTEGER = ?, " +
                        "P_ID INTEGER = ?, " +
                        "P_DIRENT_NAME " + FirebirdTableHandler.getDataType(XYF_URLS.FULL_PATH) + " = ?, " +
                        "P_PARENT_ID INTEGER = ?, " +
                        "P_FILE_NAME "+ FirebirdTableHandler.getDataType(XYF_URLS.FILE_NAME) + " = ?, " +
                        "P_PATH_ID INTEGER = ?" +
                        ") AS " +
                        "BEGIN " +

                        "UPDATE XYF_FILES " +
                        "SET MIME_TYPE = :P_CONTENT_TYPE, CONTENT_LANGUAGE = :P_CONTENT_LANGUAGE, " +
                                "QUOTA = NULLIF(:P_QUOTA,-1), " +
                                "FILE_SIZE = (CASE WHEN :P_TYPE = 'D' THEN FILE_SIZE ELSE :P_FILE_SIZE END), " +
                                "REVISIONABLE_FLAG = :P_REVISIONABLE, " +
                                "OWNER_DELETE_FLAG = :P_OWNER_DELETEABLE, OWNER_WRITE_FLAG = :P_OWNER_WRITEABLE, " +
                                "OWNER_INHERIT_DELETE_FLAG = :P_OWNER_CHILD_INHERIT_DELETEABLE, " +
                                "OWNER_INHERIT_WRITE_FLAG = :P_OWNER_CHILD_INHERIT_WRITEABLE, " +
                                "LAST_UPDATE_DATE = :P_LAST_UPDATE_DATE, " +
                                "LAST_UPDATED_BY = :P_LAST_UPDATED_BY, LOGGING_FLAG = :P_LOGGING, " +
                                "HAS_LOCKS = :P_HAS_LOCKS, HAS_DEAD_PROPERTIES = :P_HAS_DEAD_PROPERTIES, " +
                                "LATEST_VERSION = :P_LATEST_VERSION, " +
                                "PRE_MOVE_NAME = :P_PRE_MOVE_NAME, " +
                                "QUOTA_LOCKED = :P_QUOTA_LOCKED, TRASHCAN_PATH = :P_TRASH_CAN_PATH, " +
                                "OWNER_PRINCIPAL_ID = :P_OWNER_PRINCIPAL_ID, " +
                                "CREATION_DATE = :P_CREATION_DATE, " +
                                "CREATED_BY = :P_CREATED_BY, " +
                                "HIGHEST_VERSION = :P_HIGHEST_VERSION, " +
                                "HAS_SUBSCRIPTIONS = :P_HAS_SUBSCRIPTIONS, " +
                                "ENTRY_ID = :P_ENTRY_ID, " +
                                "VERSIONING_FLAGS = :P_FLAGS " +
                                "WHERE FILE_ID = :P_ID; " +

                        "UPDATE XYF_URLS " +
                                "SET FULL_PATH = :P_DIRENT_NAME, " +
                                "PARENT_ID = :P_PARENT_ID, " +
                                "FILE_NAME = :P_FILE_NAME, " +
                                "PATH_ID = :P_PATH_ID " +
                                "WHERE FILE_ID = :P_ID; " +

                        "END");

      l_stmt.setString(1, p_contentType);
      l_stmt.setString(2, p_contentLanguage);
      // Bound as a plain long even when it is -1; NULLIF in the block turns that into NULL.
      l_stmt.setLong(3, p_quota);
      // Only compared against 'D' in the FILE_SIZE CASE; FILE_TYPE_CODE itself is not updated by
      // this statement.
      l_stmt.setString(4, p_type);
      l_stmt.setLong(5, p_fileSize);

      if (p_revisionable)
        {l_stmt.setString(6, "Y");}
      else
        {l_stmt.setString(6, "N");}

      if (p_ownerDeleteable)
        {l_stmt.setString(7, "Y");}
      else
        {l_stmt.setString(7, "N");}

      if (p_ownerWriteable)
        {l_stmt.setString(8, "Y");}
      else
        {l_stmt.setString(8, "N");}
                
      if (p_ownerChildInheritDeleteable)
        {l_stmt.setString(9, "Y");}
      else
        {l_stmt.setString(9, "N");}

      if (p_ownerChildInheritWriteable)
        {l_stmt.setString(10, "Y");}
      else
        {l_stmt.setString(10, "N");}

      l_stmt.setTimestamp(11, p_lastUpdateDate);
      l_stmt.setInt(12, p_lastUpdatedBy);
      
      if (p_logging)
        {l_stmt.setString(13, "Y");}
      else
        {l_stmt.setString(13, "N");}
        
      if (p_hasLocks)
        {l_stmt.setString(14, "Y");}
      else
        {l_stmt.setString(14, "N");}
        
      if (p_hasDeadProperties)
        {l_stmt.setString(15, "Y");}
      else
        {l_stmt.setString(15, "N");}

      // LATEST_VERSION and HIGHEST_VERSION (bind 23) are written exactly as given; no comparison
      // between them is made here.
      l_stmt.setInt(16, p_latestVersion);

      // the pre-move name is always stored as a string, never as null
      if (p_preMoveName == null) {p_preMoveName = "";}
      ((JDBCPreparedStatement) l_stmt).setUTF8String(17, p_preMoveName);
      
      if (p_quotaLocked)
        {l_stmt.setString(18, "Y");}
      else
        {l_stmt.setString(18, "N");}
          
      ((JDBCPreparedStatement) l_stmt).setUTF8String(19, p_trashCanPath);
      // Owner, creation date and creator are also rewritten, so callers must pass the current
      // values even when those have not changed.
      l_stmt.setInt(20, p_ownerPrincipalID);
      l_stmt.setTimestamp(21, p_creationDate);
      l_stmt.setInt(22, p_createdBy);
      l_stmt.setInt(23, p_highestVersion);
      
      if (p_hasSubscriptions)
        {l_stmt.setString(24, "Y");}
      else
        {l_stmt.setString(24, "N");}

      l_stmt.setInt(25, p_entryID);
      
      // versioning flags are only stored for revisionable entries
      if (p_revisionable)
        {l_stmt.setInt(26, p_flags);}
      else
        {l_stmt.setNull(26, java.sql.Types.INTEGER);}
            
      // P_ID selects the row in both updates; p_entryID (bind 25) is a separate stored value and
      // is not used for matching.
      l_stmt.setInt(27, p_ID);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(28, p_direntName);
      l_stmt.setInt(29, p_parentID);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(30, p_fileName);
      l_stmt.setInt(31, p_pathID);

      // A single executeUpdate runs both updates of the block.
      l_stmt.executeUpdate();
      }
    finally
      {
      if (l_stmt != null)
        {l_stmt.close(); l_stmt = null;}
      }
    }
  catch (java.sql.SQLException l_sqe)
    {
    // The message carries the entry's name and ID to help identify which update failed.
    throw new InternalException("DirectoryEntrySql:224 - SQL error posting changes to resource " + p_direntName + " with ID = " + p_ID, l_sqe);
    }
  }

   /**
    * inheritPermissionsFromParent() - Updates permissions for a move operation
    */

  public void inheritPermissionsFromParent(JDBCConnection p_dbcon, boolean p_fromOwnerDeleteable, boolean p_fromOwnerWriteable,
                                                                    boolean p_fromOwnerChildInheritDeleteable, boolean p_fromOwnerChildInheritWriteable,
                                                                    int p_fileID, int p_fromFileID
                                                                    )
    throws InternalException
    {
    // Copies the owner flags and the inheritable ACL of another entry (p_fromFileID) onto
    // p_fileID, as used for a move. Bind order: the four owner flags as 1 to 4, then target id 5,
    // then source id 6.
    PreparedStatement l_stmt = null;

    try
      {
      try
        {
        // The delete runs before the insert so the target ends up with exactly the source's rows
        // and no leftover or duplicate principals. Each copied row takes the source's
        // child-inherit flags for both its direct and its inherited flags. For example, a source
        // row with CHILD_INHERIT_READ 'Y' and every other child flag 'N' gives a target row with
        // READ 'Y' and CHILD_INHERIT_READ 'Y'. Unlike the directory case in commonInsertLogic,
        // rows whose child-inherit flags are all 'N' are copied too, as all-'N' rows. If the
        // source has no ACL rows, the target ends up with none.
        l_stmt = p_dbcon.prepareStatement(
                          "EXECUTE BLOCK (P_FROM_OWNER_DELETEABLE VARCHAR(1) = ?, " +
                          " P_FROM_OWNER_WRITEABLE VARCHAR(1) = ?, " +
                          " P_FROM_OWNER_CHILD_INHERIT_DELETEABLE VARCHAR(1) = ?, " +
                          " P_FROM_OWNER_CHILD_INHERIT_WRITEABLE VARCHAR(1) = ?, " +
                          " P_FILE_ID INTEGER = ?, P_FROM_FILE_ID INTEGER = ? " +
                          ") AS " +
                          "BEGIN " +
                          "UPDATE XYF_FILES SET OWNER_DELETE_FLAG = :P_FROM_OWNER_DELETEABLE, " +
                                  "OWNER_WRITE_FLAG = :P_FROM_OWNER_WRITEABLE, " +
                                  "OWNER_INHERIT_DELETE_FLAG = :P_FROM_OWNER_CHILD_INHERIT_DELETEABLE, " +
                                  "OWNER_INHERIT_WRITE_FLAG = :P_FROM_OWNER_CHILD_INHERIT_WRITEABLE WHERE FILE_ID = :P_FILE_ID; " +
                          //copy ACL entries for the from resource/directory
                          "DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = :P_FILE_ID; " +
                          "INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, " +
                                  " READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
                                  " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) " +
                          " SELECT :P_FILE_ID, PRINCIPAL_ID, " +
                                  " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, " +
                                  " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
                                  " FROM XYF_ENTRY_ACLS " +
                                  " WHERE FILE_ID = :P_FROM_FILE_ID; " +

                                  "END"
                          );

        // "Y"/"N" encoding, the same as the other writers, for the VARCHAR(1) owner flags.
        if (p_fromOwnerDeleteable)
          {l_stmt.setString(1, "Y");}
        else
          {l_stmt.setString(1, "N");}
          
        if (p_fromOwnerWriteable)
          {l_stmt.setString(2, "Y");}
        else
          {l_stmt.setString(2, "N");}

        if (p_fromOwnerChildInheritDeleteable)
          {l_stmt.setString(3, "Y");}
        else
          {l_stmt.setString(3, "N");}


        if (p_fromOwnerChildInheritWriteable)
          {l_stmt.setString(4, "Y");}
        else
          {l_stmt.setString(4, "N");}

        // The target and source ids can be the same; the delete would then remove the rows before
        // the select reads them.
        l_stmt.setInt(5, p_fileID);
        l_stmt.setInt(6, p_fromFileID);
        
        l_stmt.executeUpdate();
        }
      finally
        {
        // l_stmt is a local that goes out of scope right after, so it is only closed here.
        if (l_stmt != null)
          {l_stmt.close();}
        }
      }
    catch (java.sql.SQLException l_se)
      {throw new InternalException("DirectoryEntrySql:518", l_se);}
    }


  /**
   * Looks up a directory entry with the given revision by its full path, together with
   * the bandwidth usage row that applies to it.
   */
  public JDBCResultSetWrapper getDirectoryEntryWithRevisionFromFullPath(JDBCConnection p_dbcon, int p_virtualServer, String p_href,
                                                   String p_rootDir, String p_secondLevelDir, int p_revision, int p_accessingUserPrincipalID
                                                    )
    throws com.bridelin.common.InternalException
    {

    // Both handles are kept outside the try so the catch can close them when preparation or
    // execution fails.
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    
    //  logic to do a directory lookup using the full href path instead of the dirent name
    //

    try
      {
      // One row per matching URL. The URL row is left-joined to its file row, then to the wanted
      // version, then to that version's blob, so missing pieces come back as NULL columns. A
      // revision of -1 picks XF.LATEST_VERSION. The single XYF_BANDWIDTH_USAGE row comes from the
      // largest BANDWIDTH_ID among these candidates: rows for the root directory, the second-level
      // directory or the exact href on this virtual server; rows for any directory under the
      // second-level directory that is itself a parent of the href; and the '/' row on any server.
      // For example, candidate ids 3, 9 and 1 give row 9. If no candidate exists, MAX is NULL and
      // no row comes back.
      l_stmt = p_dbcon.prepareStatement(
                        "SELECT XF.FILE_TYPE_CODE, XU.FULL_PATH, XF.FILE_ID, " +
                        "XU.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, XF.REVISIONABLE_FLAG, " +
                        "XF.OWNER_DELETE_FLAG, XF.OWNER_WRITE_FLAG, XF.CREATION_DATE, " +
                        "XF.CREATED_BY, XF.LAST_UPDATE_DATE, XF.LAST_UPDATED_BY, " +
                        "XF.FILE_SIZE, CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END AS QUOTA, " +
                        "XF.LOGGING_FLAG, XF.HAS_LOCKS, " +
                        "XF.HAS_DEAD_PROPERTIES, XF.LATEST_VERSION, " +
                        "XF.QUOTA_LOCKED, XF.TRASHCAN_PATH, XF.PRE_MOVE_NAME, XU.VIRTUAL_SERVER, " +
                        "(SELECT * FROM XYF_PERMISSIONS(XF.FILE_ID, ?)), " +
                        "XFV.FILE_VERSION_ID, XFV.CREATION_DATE, XFV.CREATED_BY,  " +
                        "XFV.VERSION, XB.BLOB_ID, XB.BLOB_SIZE, XB.DATA,  " +
                        "XB.STORAGE_STATE, XB.STORAGE_DATE, XB.STORAGE_LOCATION, " +
                        "XB.STORAGE_FILENAME, XB.TEMPORARY_STORAGE_LOCATION, " +
                        "XB.TEMPORARY_STORAGE_FILENAME, XB.REF_COUNT, XB.BLOB_STATE, " +
                        "XBU.PERIOD_START, XBU.BYTES_THIS_PERIOD, XBU.BYTES_TOTAL, " +
                        "XBU.BANDWIDTH_QUOTA," +
                        " XB.DIGEST, XF.HIGHEST_VERSION, XF.VERSIONING_FLAGS, XF.CONTENT_LANGUAGE, " +
                        "XB.RECOVER_DATE, " +
                        "XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG, XFV.VER_COMMENT, " +
                        "XF.HAS_SUBSCRIPTIONS, " +
                        "XU.PATH_ID, XFV.LIFECYCLE_STATE, XF.ENTRY_ID " +
                        " FROM " +
                          "(((XYF_URLS XU LEFT JOIN XYF_FILES XF ON (XU.FILE_ID = XF.FILE_ID)) " +
                          " LEFT OUTER JOIN XYF_FILE_VERSIONS XFV ON (XF.FILE_ID = XFV.FILE_ID " +
                          " AND XFV.VERSION = " +
                          " CASE WHEN ? = -1 THEN XF.LATEST_VERSION ELSE ? END)) " +
                          " LEFT OUTER JOIN XYF_BLOBS XB ON (XFV.BLOB_ID = XB.BLOB_ID)), " +
                          "XYF_BANDWIDTH_USAGE XBU " +
                        " WHERE XBU.BANDWIDTH_ID = (SELECT MAX(BANDWIDTH_ID) FROM " +
                          " (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
                          " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
                          " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? " +
                          " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY LIKE ? || '/%' " +
                            "AND ? LIKE DIRECTORY || '/%' AND DIRECTORY_VIRTUAL_SERVER=? " +
                          " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/') AS BWID) " +
                        "AND XU.VIRTUAL_SERVER = ? AND (XU.FULL_PATH = ?) "
                        
                        );
      // Bind order follows the ? markers in text order: the principal for XYF_PERMISSIONS, the
      // revision twice for the CASE, then the bandwidth candidates, and finally the virtual server
      // and full path of the entry itself.
      l_stmt.setInt(1, p_accessingUserPrincipalID);
      l_stmt.setInt(2, p_revision);
      l_stmt.setInt(3, p_revision);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(4, p_rootDir);
      l_stmt.setInt(5, p_virtualServer);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(6, p_secondLevelDir);
      l_stmt.setInt(7, p_virtualServer);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(8, p_href);
      l_stmt.setInt(9, p_virtualServer);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(10, p_secondLevelDir);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(11, p_href);
      l_stmt.setInt(12, p_virtualServer);
      l_stmt.setInt(13, p_virtualServer);
      ((JDBCPreparedStatement) l_stmt).setUTF8String(14, p_href);
      
      // The statement and result set are returned inside the wrapper instead of being closed, so
      // the wrapper's holder is responsible for them after this point.
      l_rset = l_stmt.executeQuery();
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
      }
    catch (SQLException l_sqe)
      {

      // Cleanup only on failure. Close errors are swallowed so that the original SQLException is
      // the one reported.
      try
        {
        if (l_rset != null)
          {l_rset.close();}

        if (l_stmt != null)
          {
          l_stmt.close();
          }
        }
      catch (SQLException l_sqe2)
        {}

      throw new InternalException("DirectoryEntrySql:523", l_sqe);
      }
    }


/**
 * Builds the text of a directory-entry SELECT without running it. The first ? is the principal for
 * XYF_PERMISSIONS, so callers bind it before any markers in p_where. Column positions are fixed by
 * this list, so readers of the result depend on this order.
 */
public String createDirEntQuerySql(int p_type, Vector p_inlineViews, String p_from, String p_where, String p_orderBy, boolean p_lockDBRow, int p_limit,
                                                                                                              boolean p_fromRoot, JDBCConnection p_dbcon
                                                                                                              
                                                                                                              )
  {
  StringBuffer l_sql = new StringBuffer();

  // Column 14 adds up the XYF_SIZE_OFFSET rows for the file; it is NULL when the file has none.
  // The XU, XF and XFIP aliases used here must all be defined by the FROM text appended next.
  l_sql.append("SELECT XF.FILE_TYPE_CODE, XU.FULL_PATH, XF.FILE_ID, " +
                "XU.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, XF.REVISIONABLE_FLAG, " +
                "XF.OWNER_DELETE_FLAG, XF.OWNER_WRITE_FLAG, XF.CREATION_DATE, " +
                "XF.CREATED_BY, XF.LAST_UPDATE_DATE, XF.LAST_UPDATED_BY, " +
                "(SELECT SUM(XO.FILE_SIZE) FROM XYF_SIZE_OFFSET XO WHERE XO.FILE_ID = XU.FILE_ID), " +
                "XF.FILE_SIZE, " +
                "CASE WHEN XF.QUOTA IS NULL THEN -1 ELSE XF.QUOTA END AS QUOTA, " +
                "XF.LOGGING_FLAG, XF.HAS_LOCKS, " +
                "XF.HAS_DEAD_PROPERTIES, XF.LATEST_VERSION, " +
                "XF.QUOTA_LOCKED, XF.TRASHCAN_PATH, XF.PRE_MOVE_NAME, XU.VIRTUAL_SERVER, " +
                "(SELECT * FROM XYF_PERMISSIONS(XF.FILE_ID, ?)), XF.HIGHEST_VERSION, " +
                "XF.VERSIONING_FLAGS, " +
                "XF.CONTENT_LANGUAGE, " +
                "XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG, " +
                "XF.HAS_SUBSCRIPTIONS, XU.PATH_ID, XF.LIFECYCLE_STATE, XF.ENTRY_ID, " +
                "XFIP.STRING1, XFIP.STRING2, XFIP.STRING3, XFIP.STRING4, XFIP.STRING5, " +
                "XFIP.LONG1, XFIP.LONG2, XFIP.LONG3, XFIP.LONG4, XFIP.LONG5, " +
                "XFIP.TIMESTAMP1, XFIP.TIMESTAMP2, XFIP.TIMESTAMP3, XFIP.TIMESTAMP4, XFIP.TIMESTAMP5, " +
                "XFIP.DISPLAY1, XFIP.DISPLAY2, XFIP.DISPLAY3, XFIP.DISPLAY4, XFIP.DISPLAY5, " +
                "XFIP.BIG_DECIMAL1, XFIP.BIG_DECIMAL2, XFIP.BIG_DECIMAL3, XFIP.BIG_DECIMAL4, XFIP.BIG_DECIMAL5 ");


  l_sql.append(" FROM ");
  // The FROM text is produced by the inherited getCreateDirectoryEntrySqlFromClause from p_from
  // and p_inlineViews.
  getCreateDirectoryEntrySqlFromClause(l_sql, p_from, p_inlineViews, "");

  // always-true condition so that the caller's conditions can be appended
  l_sql.append(" WHERE 1=1 ");
  // p_where is appended as raw SQL after the always-true condition, so it must begin with a
  // connective such as " AND ", as getReadableOnlyWhere's fragment does. An empty string keeps
  // every row.
  l_sql.append(p_where);

              //  order by may be null
  if (p_orderBy!=null && p_orderBy.length()>0 && !p_orderBy.equals(" "))
    {
    // Skipped when p_orderBy is null, empty or a single space.
    l_sql.append("ORDER BY ");
    l_sql.append(p_orderBy);
    }

  // -1 means no limit. Otherwise Firebird's ROWS clause keeps the first rows, e.g. p_limit 50
  // appends " ROWS 1 TO 50 ".
  if (p_limit != -1)
    {
    //----)  we have a limit set - so use it  (----
    l_sql.append(" ROWS 1 TO ");
    l_sql.append(p_limit);
    l_sql.append(" ");
    }

  return l_sql.toString();
  }


/**
 * Returns 0 for every input, whatever lock value is passed.
 */
public int isLockRequestedAndSupported(int p_locked)
  { return 0; }

/**
 * Takes a Firebird pessimistic row lock on the XYF_FILES row using SELECT ... WITH LOCK. The lock
 * stays with the caller's transaction, so it lasts until the caller commits or rolls back.
 */
public void lockDBRow(JDBCConnection p_dbcon, int p_fileID)
  throws InternalException
  {
  PreparedStatement l_stmt = null;
  ResultSet l_rset = null;

  try
    {
    try
      {
      l_stmt = p_dbcon.prepareStatement("SELECT FILE_ID FROM XYF_FILES WHERE FILE_ID = ? WITH LOCK ");
      l_stmt.setInt(1, p_fileID);
      // Firebird applies WITH LOCK to a row as it is fetched, so calling next() below is what
      // actually takes the lock.
      l_rset = l_stmt.executeQuery();

      if (l_rset.next())
        {
        // Only the row's existence matters; the value read is discarded.
        l_rset.getInt(1);
        }
      else
        {throw new InternalException("DirectoryEntrySql:655 -- The FileSystemEntry you are attempting to lock no longer exists.  This is usually due to a race condition between two threads. To stop this case you need to use the p_lockDBRow = true in FileSystem.get() and find() before the call you are attempting to make to ensure you have a lock on the entire object.");}
      }

    finally
      {
      // Runs on success, on SQLException and on the InternalException raised for a missing row.
      // That InternalException is not an SQLException, so it passes the outer catch unchanged.
      if (l_rset != null)
        {l_rset.close(); l_rset = null;}
      
      if (l_stmt != null)
        {l_stmt.close(); l_stmt = null;}
      }
    }

  catch (SQLException l_sqe)
    {throw new InternalException("DirectoryEntrySql:670", l_sqe);}
  }


  /**
   * Creates a where clause fragment that keeps only resources the accessing user
   * may read or owns
   * @return The WHERE fragment */
    
  public String getReadableOnlyWhere()
    {
    // Three ? markers to bind in order: the accessing principal, the id compared with
    // OWNER_PRINCIPAL_ID, and the principal again. A row is kept when the first character of its
    // XYF_PERMISSIONS string is 'Y', when its owner matches, or when the first 11 characters equal
    // the fixed pattern in the text.
    return " AND (SUBSTRING((SELECT * FROM XYF_PERMISSIONS(XF.FILE_ID, ?)) FROM 1 FOR 1) = 'Y'" +
           " OR XF.OWNER_PRINCIPAL_ID = ? OR SUBSTRING((SELECT * FROM XYF_PERMISSIONS(XF.FILE_ID, ?)) FROM 1 FOR 11) = 'NNNNNNNN00#') ";
    }


  /**
   * Delete the entries in XYF_SIZE_OFFSET table, to deallocate the fragments of quota that were
   * allocated to the request connection
   *
   * @param p_connectionPoolID <code>String</code>, the name of the connection pool to borrow the request
   *                                                                              connection from and return it to.
   * @param p_startingOffsetID <code>int</code>, the starting offset/block id to delete
   * @param p_numOffsetID <code>int</code>, the number of offset/blocks to delete
   **/

  public void deallocateQuota(String p_connectionPoolID, int p_startingOffsetID, int p_numOffsetID)
    throws InternalException
    {
    // Uses a connection borrowed from the named pool instead of a caller's connection, and commits
    // it on its own, so the deletion does not wait on or share the caller's transaction.
    JDBCConnection l_requestDbcon = null;
    PreparedStatement l_stmt = null;

    try
      {
      try
        {
        l_requestDbcon = JDBCConnectionPool.borrowConnection(p_connectionPoolID);
        try
          {
          // One prepared DELETE is reused for every id; only the bound value changes between runs.
          l_stmt = l_requestDbcon.prepareStatement("DELETE FROM XYF_SIZE_OFFSET WHERE OFFSET_ID = ?");
          
              // deletes one offset per id; an id with no row simply affects no rows
          for (int i=0; i < p_numOffsetID; i++)
            {
            // Deletes ids p_startingOffsetID up to p_startingOffsetID + p_numOffsetID - 1. For
            // example, start 100 and count 3 delete ids 100, 101 and 102. A count of 0 or less
            // deletes nothing but still commits.
            int l_index = 1;
            l_stmt.setInt(l_index, p_startingOffsetID+i);
            l_index++;
            try
              {l_stmt.executeUpdate();}

            catch (java.sql.SQLException l_se)
              {
              // error code -913 is tolerated, any other error is rethrown
              if (l_se.getErrorCode() != -913)
                {throw l_se;}
              }
            }

          // Commit, close, return to the pool, then clear the reference. Clearing it stops the
          // outer finally from rolling back and returning the same connection a second time.
          l_requestDbcon.commit();
          l_stmt.close(); l_stmt = null;
          JDBCConnectionPool.returnConnection(l_requestDbcon);
          l_requestDbcon = null;
          }
        finally
          {
          // Only non-null here when a failure happened before the statement was closed on the
          // success path.
          if (l_stmt != null)
            {l_stmt.close();}
          }
        }
      finally
        {
        // A non-null connection here means the body failed before it was returned. Any deletes
        // already made are rolled back and the connection goes back to the pool.
        if (l_requestDbcon != null)
          {
          l_requestDbcon.rollback();
          JDBCConnectionPool.returnConnection(l_requestDbcon);
          }
        }
      }
    catch (java.sql.SQLException l_sqe)
      {throw new InternalException("DirectoryEntrySql:796", l_sqe);}
    }

  }
