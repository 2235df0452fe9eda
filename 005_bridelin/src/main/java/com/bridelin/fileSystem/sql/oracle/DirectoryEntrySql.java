/*
 * Oracle-specific SQL for directory entries. Each write method runs one anonymous PL/SQL block
 * against XYF_FILES, XYF_URLS, XYF_ENTRY_ACLS and related tables on a connection the caller
 * supplies. It binds every value by position, closes its statement in a finally block and wraps
 * any SQLException in an InternalException carrying a method-specific tag. The query helpers only
 * build text and bind lists for a caller to run. Their placeholder order must match: the select
 * list's accessing-principal placeholder comes first, the where fragment's binds follow, and the
 * row-range binds come last. No state is kept between calls.
 */
package com.bridelin.fileSystem.sql.oracle;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.dbConnect.JDBCUtil;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.QueryRange;

import java.util.Vector;

/**
 * Oracle variant of the generic DirectoryEntrySql. It relies on Oracle syntax such as DECODE, NVL,
 * the (+) outer join, ROWNUM and PL/SQL BEGIN/END blocks, so each statement here runs as a single
 * database call.
 */
public class DirectoryEntrySql extends com.bridelin.fileSystem.sql.DirectoryEntrySql
	{

	/**
	 * Registers a fixed identifier string with ClassVersionCache once, when the class is loaded.
	 */
	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.96/wfs/src/com/bridelin/fileSystem/sql/oracle/DirectoryEntrySql.java#5 $");
		}

	////////////////////////////////////////////////////////////////
	// Get and Post
	////////////////////////////////////////////////////////////////

	public void postChanges(JDBCConnection p_dbcon, String p_direntName, int p_parentID, String p_contentType, String p_contentLanguage, long p_quota, String p_type, long p_fileSize, boolean p_revisionable, boolean p_ownerDeleteable, boolean p_ownerWriteable, boolean p_ownerChildInheritDeleteable, boolean p_ownerChildInheritWriteable, java.sql.Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProperties, int p_latestVersion, String p_preMoveName, boolean p_quotaLocked, String p_trashCanPath, int p_ownerPrincipalID, String p_fileName, int p_ID, java.sql.Timestamp p_creationDate, int p_createdBy, int p_highestVersion, boolean p_hasSubscriptions, int p_flags, int p_pathID, String p_lifecycleState, int p_entryID, boolean p_postURL) throws InternalException
		{

		java.sql.PreparedStatement l_stmt = null;
		try
			{
			try
				{
				// VERSIONING_FLAGS is written only for revisionable entries; for others the column
				// keeps whatever it holds.
				String l_strRevisionSql;
				if (p_revisionable) 
					{
					l_strRevisionSql = ", VERSIONING_FLAGS = ? ";
					}
				else
					{
					l_strRevisionSql = "";
					}

				// QUOTA uses DECODE so that a quota of -1 is stored as NULL, and any other value
				// is stored as given. FILE_SIZE keeps its current value when the type code is 'D'.
				// For example, type 'D' with size 500 leaves FILE_SIZE unchanged, while type 'F'
				// with size 500 writes 500.
				l_stmt = p_dbcon.prepareStatement( "" +
				"BEGIN " + 
				"UPDATE XYF_FILES SET " +
				"MIME_TYPE = ?, " +
				"CONTENT_LANGUAGE = ?, " +
				"QUOTA = DECODE(?,-1,NULL,?), " +
				"FILE_SIZE = DECODE(?,'D',FILE_SIZE,?), " +
				"REVISIONABLE_FLAG = ?, " +
				"OWNER_DELETE_FLAG = ?, " +
				"OWNER_WRITE_FLAG = ?, " +
				"OWNER_INHERIT_DELETE_FLAG = ?, " +
				"OWNER_INHERIT_WRITE_FLAG = ?, " +
				"LAST_UPDATE_DATE = ?, " +
				"LAST_UPDATED_BY = ?, " +
				"LOGGING_FLAG = ?, " +
				"HAS_LOCKS = ?, " +
				"HAS_DEAD_PROPERTIES = ?, " +
				"LATEST_VERSION = ?, " +
				"PRE_MOVE_NAME = ?, " +
				"QUOTA_LOCKED = ?, " +
				"TRASHCAN_PATH = ?, " +
				"OWNER_PRINCIPAL_ID = ?, " +
				"CREATION_DATE = ?, " +
				"CREATED_BY = ?, " +
				"HIGHEST_VERSION = ?, " +
				"HAS_SUBSCRIPTIONS = ?, " +
				"LIFECYCLE_STATE = ?, " +
				"ENTRY_ID = ? " + l_strRevisionSql +
				"WHERE FILE_ID = ?; " +
				((p_postURL) ? "UPDATE XYF_URLS SET " +
				"FULL_PATH = ?, " +
				"PARENT_ID = ?, " +
				"FILE_NAME = ?, " + 
				"PATH_ID = ? " +
				"WHERE FILE_ID = ?; " : "") +
				"END;");


				// A running index keeps the positions right whether or not the optional
				// VERSIONING_FLAGS placeholder and the optional URL statement are in the text.
				// With p_revisionable true, p_flags lands at position 28 and FILE_ID at 29; with
				// it false, FILE_ID is at 28.
				int ii = 1;

				l_stmt.setString(ii++, p_contentType);
				l_stmt.setString(ii++, p_contentLanguage);
				// The same quota is bound twice because the DECODE reads its input once for the -1
				// test and once as the stored value.
				l_stmt.setLong(ii++, p_quota);
				l_stmt.setLong(ii++, p_quota);

				// The type code is bound only as the DECODE selector. It is not written to any
				// column here.
				l_stmt.setString(ii++, p_type);
				l_stmt.setLong(ii++, p_fileSize);

				// Every boolean column is stored as the one-character string 'Y' or 'N'.
				if(p_revisionable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");

				if(p_ownerDeleteable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");

				if(p_ownerWriteable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");

				if(p_ownerChildInheritDeleteable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");

				if(p_ownerChildInheritWriteable)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");

				l_stmt.setTimestamp(ii++, p_lastUpdateDate);

				l_stmt.setInt(ii++, p_lastUpdatedBy);

				if(p_logging)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				if(p_hasLocks)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				if(p_hasDeadProperties)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				l_stmt.setInt(ii++, p_latestVersion);
				// A null pre-move name is replaced by an empty string before binding.
				// p_trashCanPath gets no such substitution.
				if(p_preMoveName == null)
					p_preMoveName = "";
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_preMoveName);
				if(p_quotaLocked)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_trashCanPath);
				l_stmt.setInt(ii++, p_ownerPrincipalID);
				l_stmt.setTimestamp(ii++, p_creationDate);
				l_stmt.setInt(ii++, p_createdBy);
				l_stmt.setInt(ii++, p_highestVersion);

				if(p_hasSubscriptions)
					l_stmt.setString(ii++, "Y");
				else
					l_stmt.setString(ii++, "N");
				
				l_stmt.setString(ii++, p_lifecycleState);
				l_stmt.setInt(ii++, p_entryID);

				// This bind must come after ENTRY_ID and before the WHERE bind, matching where
				// l_strRevisionSql is spliced into the text.
				if(p_revisionable)
					l_stmt.setInt(ii++, p_flags);

				l_stmt.setInt(ii++, p_ID);

				// The URL statement has its own five placeholders, ending with FILE_ID again. It
				// reuses p_ID so that both rows address the same entry.
				if (p_postURL)
					{
					((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_direntName);
					l_stmt.setInt(ii++, p_parentID);
					((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_fileName);
					l_stmt.setInt(ii++, p_pathID);
					l_stmt.setInt(ii++, p_ID);
					}

				// The entire block runs in this single call, so the XYF_FILES update and the
				// XYF_URLS update are sent together.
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
		catch (java.sql.SQLException l_sqe)
			{
			// Any failure while preparing, binding or executing surfaces here, after the finally
			// block has closed the statement.
			throw new InternalException("DirectoryEntrySql:60", l_sqe);
			}	
		}

	////////////////////////////////////////////////////////////////
	//	Delete
	////////////////////////////////////////////////////////////////	
	

	public void commonDeleteLogic(JDBCConnection p_dbcon, int p_fileID) throws InternalException
		{
		java.sql.PreparedStatement l_stmt = null;
		try
			{
			try
				{
				// Declaring M_ID inside the block lets one bind parameter serve all seven DELETE
				// statements instead of binding the same value seven times.
				l_stmt = p_dbcon.prepareStatement(
					"DECLARE M_ID NUMBER := ?; BEGIN " +
					"DELETE FROM XYF_FILES WHERE FILE_ID = M_ID; " +
					"DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = M_ID; " +
					"DELETE FROM XYF_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = M_ID; " +
					"DELETE FROM XYF_INDEXED_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = M_ID; " +
					"DELETE FROM XYF_PROPERTY_NAMESPACES WHERE PROPERTY_OWNER_TYPE = 0 AND PROPERTY_OWNER_ID = M_ID; " +
					"DELETE FROM XYF_URLS WHERE FILE_ID = M_ID; " +
					"DELETE FROM XYF_COMMENTS WHERE FILE_ID = M_ID; " +
					"END;");
				l_stmt.setInt(1, p_fileID);
				// An ID that matches nothing deletes nothing and raises no error.
				l_stmt.execute();
				}
			finally
				{
				if ( l_stmt != null )
					{
					l_stmt.close();
					l_stmt = null;
					}
				}
			}
		catch (java.sql.SQLException l_se)
			{
			throw new InternalException("DirectoryEntrySql:70", l_se);
			}
		}

	////////////////////////////////////////////////////////////////
	//	Put (Create)
	////////////////////////////////////////////////////////////////




	
	public void commonInsertLogic(JDBCConnection p_dbcon, int p_fileID, int p_parentID, String p_type, String p_direntName, int p_virtualServer, int p_ownerPrincipalID, String p_contentType, String p_contentLanguage, long p_fileSize, boolean p_revisionable, boolean p_ownerChildInheritDeleteable, boolean p_ownerChildInheritWriteable,  int p_versioningFlags, java.sql.Timestamp p_creationDate, int p_createdBy, java.sql.Timestamp p_lastUpdateDate, int p_lastUpdatedBy, boolean p_logging, boolean p_hasLocks, boolean p_hasDeadProperties, int p_latestVersion, long p_quota, boolean p_quotaLocked, boolean p_move, boolean p_trash,  String p_preMoveName, String p_trashCanPath, String p_fileName, DirectoryEntry p_inheritAceFromEntry, int p_highestVersion, boolean p_hasSubscriptions, int p_pathID, int p_entryID) throws InternalException
		{
		String l_insertClause = ""; 
		// With no entry to inherit from, or when that entry is a RootDirectory, the new entry gets
		// a single ACL row.
		boolean l_usePublicAce = (p_inheritAceFromEntry == null || p_inheritAceFromEntry instanceof com.bridelin.fileSystem.RootDirectory);
		// The single row is for principal 1 (bound at position 29) with all eight permission flags
		// set to 'N'.
		if(l_usePublicAce)
			{
			//add the public ACE
			l_insertClause = 	" VALUES (?"
										+ ", ?"
										+ ", 'N', 'N', 'N', 'N'"
										+ ", 'N', 'N', 'N', 'N'); ";
			}
		else
			{
			// A FileSystemDirectory source, when the call is not a move or when it goes to the
			// trash, copies only that directory's inheritable rows plus any principal-1 row. Each
			// copied row takes the parent's child-inherit flags as both its own flags and its
			// child-inherit flags. For example, a parent row with CHILD_INHERIT_READ_FLAG 'Y' and
			// CHILD_INHERIT_WRITE_FLAG 'N' yields READ 'Y' and WRITE 'N' on the new entry.
			if(p_inheritAceFromEntry instanceof com.bridelin.storageServer.api.FileSystemDirectory && (!p_move || p_trash) )
				{
				l_insertClause = 	"SELECT ?"
											+ ", PRINCIPAL_ID"
											+ ", CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, "
											+ "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG"
											+ ", CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, "
											+ "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG"
											+ " FROM XYF_ENTRY_ACLS"
											+ " WHERE FILE_ID = ?"
											+ " AND (CHILD_INHERIT_READ_FLAG = 'Y' OR CHILD_INHERIT_WRITE_FLAG = 'Y' "
											+ " OR CHILD_INHERIT_DELETE_FLAG = 'Y' OR CHILD_INHERIT_PERMISSION_FLAG = 'Y'"
											+ " OR PRINCIPAL_ID = 1) ; ";		
				}
			else
				{
				// In every other case, including a move that does not go to the trash, the source
				// entry's ACL rows are copied unchanged: direct flags, child-inherit flags and all
				// rows.
				l_insertClause = 	"SELECT ?"
											+ ", PRINCIPAL_ID"
											+ ", READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG"
											+ ", CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, "
											+ "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG"
											+ " FROM XYF_ENTRY_ACLS"
											+ " WHERE FILE_ID = ? ; ";
				}
			}
		
		// Each of the three l_insertClause variants contains exactly two placeholders. That keeps
		// the XYF_URLS placeholders at positions 30 to 35 no matter which branch was taken.
		java.sql.PreparedStatement l_stmt = null;
		try
			{
			try
				{
				l_stmt = p_dbcon.prepareStatement(
				"BEGIN " 
				+ "INSERT INTO XYF_FILES (FILE_ID, FILE_TYPE_CODE, OWNER_PRINCIPAL_ID, "
				+ " MIME_TYPE, CONTENT_LANGUAGE, FILE_SIZE, REVISIONABLE_FLAG, "
				+ " OWNER_DELETE_FLAG, OWNER_WRITE_FLAG, "
				+ " OWNER_INHERIT_DELETE_FLAG, OWNER_INHERIT_WRITE_FLAG, "
				+ " VERSIONING_FLAGS, "
				+ " CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, "
				+ " LAST_UPDATED_BY, LOGGING_FLAG, HAS_LOCKS, HAS_DEAD_PROPERTIES, "
				+ " LATEST_VERSION, QUOTA, QUOTA_LOCKED, "
				+ " PRE_MOVE_NAME, TRASHCAN_PATH, HIGHEST_VERSION, "
				+ " HAS_SUBSCRIPTIONS, ENTRY_ID) "
				+ " VALUES (?, ?, ?, "
				+ " ?, ?, ?, ?, "
				+ " ?, ?, "
				+ " ?, ?, "
				+ " ?, "
				+ " ?, ?, ?, "
				+ " ?, ?, ?, ?, "
				+ " ?, ?, ?, "
				+ " ?, ?, ?, ?, ?); "
				+ "INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, "
				+ "READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, "
				+ "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, "
				+ "CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) "
				+ l_insertClause
				+ "INSERT INTO XYF_URLS "
				+ "(FILE_ID, FULL_PATH, PARENT_ID, FILE_NAME, VIRTUAL_SERVER, PATH_ID) VALUES "
				+ "(?, ?, ?, ?, ?, ?); "
				+ "END;");

				l_stmt.setInt(1, p_fileID);
				l_stmt.setString(2, p_type);
				l_stmt.setInt(3, p_ownerPrincipalID);
				
				l_stmt.setString(4, p_contentType);
				l_stmt.setString(5, p_contentLanguage);
				l_stmt.setLong(6, p_fileSize);
				if(p_revisionable)
					l_stmt.setString(7, "Y");
				else
					l_stmt.setString(7, "N");
				// Positions 8 and 9 (OWNER_DELETE_FLAG and OWNER_WRITE_FLAG) are filled from the
				// child-inherit arguments, because this method has no separate direct-owner
				// arguments. Positions 10 and 11 use the same two values.
				if(p_ownerChildInheritDeleteable)
					l_stmt.setString(8, "Y");
				else
					l_stmt.setString(8, "N");
				if(p_ownerChildInheritWriteable)
					l_stmt.setString(9, "Y");
				else
					l_stmt.setString(9, "N");
				if(p_ownerChildInheritDeleteable)
					l_stmt.setString(10, "Y");
				else
					l_stmt.setString(10, "N");
				if(p_ownerChildInheritWriteable)
					l_stmt.setString(11, "Y");
				else
					l_stmt.setString(11, "N");
				l_stmt.setInt(12, p_versioningFlags);
				l_stmt.setTimestamp(13, p_creationDate);
				l_stmt.setInt(14, p_createdBy);
				l_stmt.setTimestamp(15, p_lastUpdateDate);
				l_stmt.setInt(16, p_lastUpdatedBy);
				if(p_logging)
					l_stmt.setString(17, "Y");
				else
					l_stmt.setString(17, "N");
				if(p_hasLocks)
					l_stmt.setString(18, "Y");
				else
					l_stmt.setString(18, "N");
				if(p_hasDeadProperties)
					l_stmt.setString(19, "Y");
				else
					l_stmt.setString(19, "N");
				l_stmt.setInt(20, p_latestVersion);
				// A quota of -1 is stored as SQL NULL, matching the DECODE in postChanges and the
				// NVL(QUOTA,-1) in the queries that read it back.
				if(p_quota == -1)
					l_stmt.setNull(21, java.sql.Types.INTEGER);
				else
					l_stmt.setLong(21, p_quota);
				if(p_quotaLocked)
					l_stmt.setString(22, "Y");
				else
					l_stmt.setString(22, "N");
				((JDBCPreparedStatement)l_stmt).setUTF8String(23, p_preMoveName);
				((JDBCPreparedStatement)l_stmt).setUTF8String(24, p_trashCanPath);
				l_stmt.setInt(25, p_highestVersion);
				if(p_hasSubscriptions)
					l_stmt.setString(26, "Y");
				else
					l_stmt.setString(26, "N");
				l_stmt.setInt(27, p_entryID);
				// Position 28 is the new FILE_ID in both branches. Position 29 means different
				// things: in the VALUES form it is the PRINCIPAL_ID column, and in the SELECT form
				// it is the source entry's FILE_ID in the WHERE clause.
				if(l_usePublicAce)
					{
					l_stmt.setInt(28, p_fileID);
					l_stmt.setInt(29, 1);	//public entry principal ACE
					}
				else
					{
					l_stmt.setInt(28, p_fileID);
					// Only reached when p_inheritAceFromEntry is non-null, because a null entry
					// always selects the public branch.
					l_stmt.setInt(29, p_inheritAceFromEntry.getID());
					}
				// Positions 30 to 35 fill the XYF_URLS row. The virtual server is stored only here
				// and not in XYF_FILES.
				l_stmt.setInt(30, p_fileID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(31, p_direntName);
				l_stmt.setInt(32, p_parentID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(33, p_fileName);
				l_stmt.setInt(34, p_virtualServer);
				l_stmt.setInt(35, p_pathID);

				// If any of the three inserts fails, the SQLException is rethrown below as tag
				// 540.
				l_stmt.execute();
				}
			finally
				{
				if ( l_stmt != null )
					{
					l_stmt.close();
					l_stmt = null;
					}
				}
			}
		catch (java.sql.SQLException l_sqe)
			{
			throw new InternalException("DirectoryEntrySql:540", l_sqe);
			}
		}
		
	////////////////////////////////////////////////////////////////
	//	PutPermissions
	////////////////////////////////////////////////////////////////	

	public void inheritPermissionsFromParent(JDBCConnection p_dbcon, boolean p_fromOwnerDeleteable, boolean p_fromOwnerWriteable, boolean p_fromOwnerChildInheritDeleteable, boolean p_fromOwnerChildInheritWriteable, int p_fileID, int p_fromFileID) throws InternalException
		{
		java.sql.PreparedStatement l_stmt = null;
		try
			{
			try
				{
				// The DELETE must run before the INSERT. Without it, the file's existing rows
				// would remain alongside the copied ones, giving more than one row per principal.
				l_stmt = p_dbcon.prepareStatement(
				"BEGIN " +
				"UPDATE XYF_FILES SET " +
				"OWNER_DELETE_FLAG = ?, " +
				"OWNER_WRITE_FLAG = ?, " +
				"OWNER_INHERIT_DELETE_FLAG = ?, " +
				"OWNER_INHERIT_WRITE_FLAG = ? " +
				"WHERE FILE_ID = ?; " +
				"DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ?; " +
				"INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, "
				+ " READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, "
				+ " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, "
				+ " CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) "
				+ " SELECT ?, PRINCIPAL_ID, "
				+ " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, "
				+ " CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, "
				+ " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, "
				+ " CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG "
				+ " FROM XYF_ENTRY_ACLS "
				+ " WHERE FILE_ID = ?; " 
				+ "END;");

		
				if(p_fromOwnerDeleteable)
					l_stmt.setString(1, "Y");
				else
					l_stmt.setString(1, "N");
				if(p_fromOwnerWriteable)
					l_stmt.setString(2, "Y");
				else
					l_stmt.setString(2, "N");
				if(p_fromOwnerChildInheritDeleteable)
					l_stmt.setString(3, "Y");
				else
					l_stmt.setString(3, "N");
				if(p_fromOwnerChildInheritWriteable)
					l_stmt.setString(4, "Y");
				else
					l_stmt.setString(4, "N");
				// Positions 5, 6 and 7 are the target file in the UPDATE, the DELETE and the
				// INSERT's selected FILE_ID. Position 8 is the source entry whose ACL rows are
				// read.
				l_stmt.setInt(5, p_fileID);
				l_stmt.setInt(6, p_fileID);
				l_stmt.setInt(7, p_fileID);
				l_stmt.setInt(8, p_fromFileID);
				
				// When the source entry has no ACL rows, the target ends up with none at all,
				// because the delete still runs.
				l_stmt.executeUpdate();
				}
			finally
				{
				if (l_stmt != null) l_stmt.close();
				}
			}
		catch (java.sql.SQLException l_se)
			{
			throw new InternalException("DirectoryEntrySql:180", l_se);
			}
		}

	/**
	 * Merges the permissions of the merge-from file into the target file
	 * and makes the merge-from file's owner the owner of the target file.
	 */
	public void mergePermissionsForCollaboration(JDBCConnection p_dbcon, int p_fileID, int p_oldOwnerPrincipalID, boolean p_fileOwnerWriteFlag, boolean p_fileOwnerDeleteFlag, boolean p_fileOwnerInheritWriteFlag, boolean p_fileOwnerInheritDeleteFlag, int p_mergeFromFileID, int p_mergeFromFileOwnerPrincipalID, boolean p_mergeFromFileOwnerInheritWriteFlag, boolean p_mergeFromFileOwnerInheritDeleteFlag) throws InternalException
		{
		java.sql.PreparedStatement l_stmt = null;
		try
			{
			try
				{
				// Five statements run in order inside one block. They widen the old owner's
				// existing ACL row, add one for the old owner if it is missing, switch the owner
				// in XYF_FILES, merge the merge-from entry's inheritable flags into the target's
				// matching principal rows, and add rows for merge-from principals the target
				// lacks. The two owner steps are guarded by a 'Y' = ? test so that they become
				// no-ops when the owner does not change.
				l_stmt = p_dbcon.prepareStatement( 
				  "BEGIN "


				// Set the target's max permissions as the old owner's permission on the target file.
				+ "UPDATE XYF_ENTRY_ACLS SET "
				+ "  READ_FLAG = 'Y',"
				+ "  WRITE_FLAG = CASE WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE ? END,"
				+ "  DELETE_FLAG = CASE DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE ? END,"
				+ "  PERMISSION_FLAG = 'Y',"
				+ "  CHILD_INHERIT_READ_FLAG = 'Y',"
				+ "  CHILD_INHERIT_WRITE_FLAG = CASE CHILD_INHERIT_WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE ? END,"
				+ "  CHILD_INHERIT_DELETE_FLAG = CASE CHILD_INHERIT_DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE ? END,"
				+ "  CHILD_INHERIT_PERMISSION_FLAG = 'Y'"
				+ "  WHERE FILE_ID = ? /* file id */ "
				+ "  AND PRINCIPAL_ID = ? /* old owner principal id */ "
				+ "  AND 'Y' = ? /* is owner changed? */;"
				
				// Give the target file's old owner the permission to access the file
				+ "INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, "
				+ " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) "
				+ " SELECT FILE_ID, CAST (? AS INTEGER) /* old owner principal id */, 'Y', OWNER_WRITE_FLAG, OWNER_DELETE_FLAG, 'Y', "
				+ "    'Y', OWNER_INHERIT_WRITE_FLAG, OWNER_INHERIT_DELETE_FLAG, 'Y' "
				+ " FROM XYF_FILES XF "
				+ " WHERE FILE_ID = ? /* file id */ "
				+ " AND 'Y' = ? /* is owner changed? */ "
				+ " AND NOT EXISTS "
				+ "  (SELECT 1 FROM XYF_ENTRY_ACLS XEA2 "
				+ "   WHERE XEA2.FILE_ID = ? /* file id */ AND XEA2.PRINCIPAL_ID = ? /* old owner principal id */);"

				// Set the owner on the target file
				+ "UPDATE XYF_FILES SET "
				+ "  OWNER_PRINCIPAL_ID = ?,"
				+ "  OWNER_WRITE_FLAG = ?,"
				+ "  OWNER_DELETE_FLAG = ?,"
				+ "  OWNER_INHERIT_WRITE_FLAG = ?,"
				+ "  OWNER_INHERIT_DELETE_FLAG = ? "
				+ "WHERE FILE_ID = ? /* file id */;"
				
				
				// Merge  the XYF_ENTRY_ACLS rows from the merge-from to the
				// already existing ACL.
				+ "UPDATE XYF_ENTRY_ACLS SET "
				+ " READ_FLAG = "
				+ "  (SELECT CASE XYF_ENTRY_ACLS.READ_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_READ_FLAG END "
				+ "  FROM XYF_ENTRY_ACLS XEA2 "
				+ "  WHERE XEA2.FILE_ID = ? /* merge from file id */ "
				+ "  AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID),"
				+ " WRITE_FLAG = "
				+ "  (SELECT CASE XYF_ENTRY_ACLS.WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_WRITE_FLAG END "
				+ "   FROM XYF_ENTRY_ACLS XEA2 "
				+ "   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
				+ "   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID),"
				+ " DELETE_FLAG = "
				+ "  (SELECT CASE XYF_ENTRY_ACLS.DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_DELETE_FLAG END "
				+ "   FROM XYF_ENTRY_ACLS XEA2 "
				+ "   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
				+ "   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID),"
				+ " PERMISSION_FLAG = "
				+ "  (SELECT CASE XYF_ENTRY_ACLS.PERMISSION_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_PERMISSION_FLAG END "
				+ "   FROM XYF_ENTRY_ACLS XEA2 "
				+ "   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
				+ "   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID),"
				+ " CHILD_INHERIT_READ_FLAG = "
				+ "  (SELECT CASE XYF_ENTRY_ACLS.CHILD_INHERIT_READ_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_READ_FLAG END "
				+ "   FROM XYF_ENTRY_ACLS XEA2 "
				+ "   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
				+ "   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID),"
				+ " CHILD_INHERIT_WRITE_FLAG = "
				+ "  (SELECT CASE XYF_ENTRY_ACLS.CHILD_INHERIT_WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_WRITE_FLAG END "
				+ "   FROM XYF_ENTRY_ACLS XEA2 "
				+ "   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
				+ "   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID),"
				+ " CHILD_INHERIT_DELETE_FLAG = "
				+ "  (SELECT CASE XYF_ENTRY_ACLS.CHILD_INHERIT_DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_DELETE_FLAG END "
				+ "   FROM XYF_ENTRY_ACLS XEA2 "
				+ "   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
				+ "   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID),"
				+ " CHILD_INHERIT_PERMISSION_FLAG = "
				+ "  (SELECT CASE XYF_ENTRY_ACLS.CHILD_INHERIT_PERMISSION_FLAG WHEN 'Y' THEN 'Y' ELSE XEA2.CHILD_INHERIT_PERMISSION_FLAG END "
				+ "   FROM XYF_ENTRY_ACLS XEA2 "
				+ "   WHERE XEA2.FILE_ID = ? /* merge from file id */ "
				+ "   AND XEA2.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID)"
				+ " WHERE FILE_ID = ? /* file id */ "
				+ " AND EXISTS "
				+ "  (SELECT 1 FROM XYF_ENTRY_ACLS XEA3 "
				+ "   WHERE XEA3.FILE_ID = ? /* merge from file id */ "
				+ "   AND XEA3.PRINCIPAL_ID = XYF_ENTRY_ACLS.PRINCIPAL_ID); "
				
				
				// Merge  the XYF_ENTRY_ACLS rows from the merge-from to the
				// newly created ACL.
				+ "INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, "
				+ " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) "
				+ " SELECT CAST(? AS INTEGER) /* file id */, PRINCIPAL_ID, CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG, "
				+ "  CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG "
				+ " FROM XYF_ENTRY_ACLS XEA2 "
				+ " WHERE FILE_ID = ? /* merge from file id */ "
				+ " AND NOT EXISTS "
				+ "  (SELECT 1 FROM XYF_ENTRY_ACLS XEA3 "
				+ "   WHERE XEA3.FILE_ID = ? /* file id */ AND XEA3.PRINCIPAL_ID = XEA2.PRINCIPAL_ID); "
				
				+ "END;"
					);
		
				
				// params #1 to #4: the target file's owner permissions
				// general file perms and inherited ACLs
				l_stmt.setString(1, p_fileOwnerWriteFlag ? "Y" : "N");
				// Each of these four flags only raises a flag. The CASE keeps an existing 'Y' and
				// otherwise takes the bound value, so a 'N' bind never removes a permission.
				l_stmt.setString(2, p_fileOwnerDeleteFlag ? "Y" : "N");
				l_stmt.setString(3, p_fileOwnerInheritWriteFlag ? "Y" : "N");
				l_stmt.setString(4, p_fileOwnerInheritDeleteFlag ? "Y" : "N");
				l_stmt.setInt(5, p_fileID);

				
				// Give the target file's old owner the permission to access the file 
				// if the owner is changed (the old and new owner are different).
				l_stmt.setInt(6, p_oldOwnerPrincipalID);
				// 'N' when the old and new owners are the same principal, which makes both
				// owner-preserving statements match no rows. For example, old owner 42 and
				// merge-from owner 42 bind 'N'; old owner 42 and merge-from owner 7 bind 'Y'.
				l_stmt.setString(7, p_oldOwnerPrincipalID == p_mergeFromFileOwnerPrincipalID ? "N" : "Y");
				l_stmt.setInt(8, p_oldOwnerPrincipalID);
				l_stmt.setInt(9, p_fileID);
				l_stmt.setString(10, p_oldOwnerPrincipalID == p_mergeFromFileOwnerPrincipalID ? "N" : "Y");
				l_stmt.setInt(11, p_fileID);
				// Together with position 11, this feeds the NOT EXISTS check, so the INSERT adds
				// the old owner's row only when the UPDATE above had no row to widen.
				l_stmt.setInt(12, p_oldOwnerPrincipalID);
				
				
				// Set the owner on the target file
				l_stmt.setInt(13, p_mergeFromFileOwnerPrincipalID);
				// All four owner flags on the target come from the merge-from owner's inherit
				// flags. Positions 14 and 16 both carry the write value, and positions 15 and 17
				// both carry the delete value.
				l_stmt.setString(14, p_mergeFromFileOwnerInheritWriteFlag ? "Y" : "N");
				l_stmt.setString(15, p_mergeFromFileOwnerInheritDeleteFlag ? "Y" : "N");
				l_stmt.setString(16, p_mergeFromFileOwnerInheritWriteFlag ? "Y" : "N");
				l_stmt.setString(17, p_mergeFromFileOwnerInheritDeleteFlag ? "Y" : "N");
				l_stmt.setInt(18, p_fileID);

				// Do the actual ACL merging
				l_stmt.setInt(19, p_mergeFromFileID);
				// Positions 19 to 26 are the eight correlated subqueries, one per flag column, in
				// column order. Position 27 limits the update to the target, and position 28
				// limits it to principals that also appear on the merge-from entry. Without that
				// EXISTS filter, the subqueries would return NULL for unmatched principals and
				// blank their flags.
				l_stmt.setInt(20, p_mergeFromFileID);
				l_stmt.setInt(21, p_mergeFromFileID);
				l_stmt.setInt(22, p_mergeFromFileID);
				l_stmt.setInt(23, p_mergeFromFileID);
				l_stmt.setInt(24, p_mergeFromFileID);
				l_stmt.setInt(25, p_mergeFromFileID);
				l_stmt.setInt(26, p_mergeFromFileID);
				l_stmt.setInt(27, p_fileID);
				l_stmt.setInt(28, p_mergeFromFileID);

				// The final INSERT runs after the UPDATE, so it only covers principals absent from
				// the target. Positions 29 and 31 are the target, and position 30 is the
				// merge-from entry.
				l_stmt.setInt(29, p_fileID);
				l_stmt.setInt(30, p_mergeFromFileID);
				l_stmt.setInt(31, p_fileID);

				l_stmt.executeUpdate();
				}
			finally
				{
				if (l_stmt != null) l_stmt.close();
				}
			}
		catch (java.sql.SQLException l_se)
			{
			throw new InternalException("DirectoryEntrySql:1001", l_se);
			}
		
		}

	////////////////////////////////////////////////////////////////
	//	Resource Interface Methods
	////////////////////////////////////////////////////////////////	

	


	public JDBCResultSetWrapper getDirectoryEntryWithRevisionFromFullPath(JDBCConnection p_dbcon, int p_virtualServer, String p_href, String p_rootDir, String p_secondLevelDir, int p_revision, int p_accessingUserPrincipalID) throws InternalException
		{
		java.sql.PreparedStatement l_stmt = null;
		java.sql.ResultSet l_rset = null;
		
		try
			{
			// The (+) outer joins keep an entry with no version or blob rows in the result, with
			// those columns null. The join to XYF_BANDWIDTH_USAGE is an inner join, so if no
			// bandwidth row matches any of the five cases, the query returns no row.
			l_stmt = p_dbcon.prepareStatement( 
				"SELECT XF.FILE_TYPE_CODE, XU.FULL_PATH, XF.FILE_ID, " +
				"XU.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, " +
				"XF.REVISIONABLE_FLAG, XF.OWNER_DELETE_FLAG, " +
				"XF.OWNER_WRITE_FLAG, XF.CREATION_DATE, " +
				"XF.CREATED_BY, XF.LAST_UPDATE_DATE, " +
				"XF.LAST_UPDATED_BY, XF.FILE_SIZE, " +
				"NVL(XF.QUOTA,-1) QUOTA, XF.LOGGING_FLAG, " +
				"XF.HAS_LOCKS, XF.HAS_DEAD_PROPERTIES, " +
				"XF.LATEST_VERSION, XF.QUOTA_LOCKED, " +
				"XF.TRASHCAN_PATH, XF.PRE_MOVE_NAME, " +
				"XU.VIRTUAL_SERVER, " +

				" (SELECT NVL(MAX(READ_FLAG),'N') " + 
				"  || NVL(MAX(WRITE_FLAG),'N') || NVL(MAX(DELETE_FLAG), 'N') " +
				"     || NVL(MAX(PERMISSION_FLAG), 'N') || NVL(MAX(CHILD_INHERIT_READ_FLAG),'N') " +
				"     || NVL(MAX(CHILD_INHERIT_WRITE_FLAG),'N') || NVL(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') " +
				"     || NVL(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') || NVL(MAX(DIGEST), '00') || '#' " +
				"FROM XYF_ENTRY_ACLS XEA " +
				"   INNER JOIN XYF_CACHED_PRINCIPALS XCP ON " + 
				"    XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID " +
				"   WHERE XCP.PRINCIPAL_ID = ? " +
				"    AND XEA.FILE_ID = XF.FILE_ID), " +

				"XFV.FILE_VERSION_ID, XFV.CREATION_DATE, " +
				"XFV.CREATED_BY, XFV.VERSION, " +
				"XFV.BLOB_ID, XB.BLOB_SIZE, " +
				"XB.DATA, XB.STORAGE_STATE, " +
				"XB.STORAGE_DATE, XB.STORAGE_LOCATION, " +
				"XB.STORAGE_FILENAME, XB.TEMPORARY_STORAGE_LOCATION, " +
				"XB.TEMPORARY_STORAGE_FILENAME, " + 
				"XB.REF_COUNT, XB.BLOB_STATE," +
				"XBU.PERIOD_START, XBU.BYTES_THIS_PERIOD, XBU.BYTES_TOTAL, XBU.BANDWIDTH_QUOTA, " + 
				"XB.DIGEST, " + 
				"XF.HIGHEST_VERSION, XF.VERSIONING_FLAGS, " +
				"XF.CONTENT_LANGUAGE, XB.RECOVER_DATE, " + 
				"XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG, " +
				"XFV.VER_COMMENT, XF.HAS_SUBSCRIPTIONS, " + 
				"XU.PATH_ID, XF.LIFECYCLE_STATE, XF.ENTRY_ID " +
				"FROM XYF_FILES XF, XYF_URLS XU, XYF_FILE_VERSIONS XFV, XYF_BLOBS XB, XYF_BANDWIDTH_USAGE XBU " +
				"WHERE XF.FILE_ID = XFV.FILE_ID (+) " +
				"AND XFV.BLOB_ID = XB.BLOB_ID (+) " +
				"AND XU.FILE_ID = XF.FILE_ID " +
				"AND XBU.BANDWIDTH_ID = (SELECT MAX(BANDWIDTH_ID) FROM " + 
				" (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ? " +
				" UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ? " +
				" UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ? " +
				" UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY LIKE ? || N'/%' AND ? LIKE DIRECTORY || N'/%' AND DIRECTORY_VIRTUAL_SERVER = ? " +
				" UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = N'/')) " +
				" AND NVL(XFV.VERSION, -1) = DECODE(XFV.VERSION, NULL, -1, " +
				" DECODE(?,-1, XF.LATEST_VERSION,?)) " +
				" AND XU.VIRTUAL_SERVER = ? AND XU.FULL_PATH = ? ");
		
			// ?1: accessing user principal id for XYF_ENTRY_ACLS.
			l_stmt.setInt(1, p_accessingUserPrincipalID);

			// ?2 to ?10: select the most specific bandwidth data,
			((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_rootDir);
			// The virtual server is bound after each directory string, following the DIRECTORY = ?
			// AND DIRECTORY_VIRTUAL_SERVER = ? pairs. The fourth case binds the second-level
			// directory and the path before its server.
			l_stmt.setInt(3, p_virtualServer);
			((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_secondLevelDir);
			l_stmt.setInt(5, p_virtualServer);
			((JDBCPreparedStatement)l_stmt).setUTF8String(6, p_href);
			l_stmt.setInt(7, p_virtualServer);
			((JDBCPreparedStatement)l_stmt).setUTF8String(8, p_secondLevelDir);
			((JDBCPreparedStatement)l_stmt).setUTF8String(9, p_href);
			l_stmt.setInt(10, p_virtualServer);
			
			// ?11, ?12: select latest version
			l_stmt.setInt(11, p_revision);
			l_stmt.setInt(12, p_revision);
			
			// ?13, ?14: directory info
			l_stmt.setInt(13, p_virtualServer);
			((JDBCPreparedStatement)l_stmt).setUTF8String(14, p_href);
			
			l_rset = l_stmt.executeQuery();

			// The wrapper now holds both objects, so this method does not close them on success.
			return (p_dbcon.getJDBCResultSetWrapper( l_stmt, l_rset ));
			}
		catch (java.sql.SQLException l_sqe)
			{
			// Only on failure are the result set and statement closed here. Errors while closing
			// are discarded so that the original SQLException is the one rethrown.
			try
				{
				if ( l_rset != null )
					{
					l_rset.close();
					}			
				if ( l_stmt != null )
					{
					l_stmt.close();
					}
				}
			catch (java.sql.SQLException l_sqe2) { }

			throw new InternalException("DirectoryEntrySql:100", l_sqe);
			}	
		}
	
	/**
	 * Builds the directory-entry listing query as text and binds nothing. Its placeholders are, in
	 * order: the accessing principal in the ACL subquery, any in the FROM clause, any in p_where,
	 * and then the range binds supplied by getQueryRangeBinds.
	 */
	public String createDirEntQuerySql(int p_type, Vector p_inlineViews, String p_from, String p_where, String p_orderBy, boolean p_lockDBRow, QueryRange p_range, boolean p_fromRoot)
		{
		// Row locking is allowed only with the full range (min 1, max -1). Asking for a lock
		// together with any narrower range throws InvalidParameterException before any SQL is
		// built.
		if ((p_lockDBRow) && ((p_range.getMin() != 1) || (p_range.getMax() != -1)))
			{
			throw new java.security.InvalidParameterException("Incorrect parameters for method createDirEntQuerySql");
			}

		StringBuffer l_sql = new StringBuffer(
					" SELECT" + 
					"  XF.FILE_TYPE_CODE, XU.FULL_PATH, XF.FILE_ID," +
					"  XU.PARENT_ID, XF.MIME_TYPE, XF.OWNER_PRINCIPAL_ID, XF.REVISIONABLE_FLAG," +
					"  XF.OWNER_DELETE_FLAG, XF.OWNER_WRITE_FLAG, XF.CREATION_DATE," +
					"  XF.CREATED_BY, XF.LAST_UPDATE_DATE, XF.LAST_UPDATED_BY," +
					"  (SELECT SUM(XO.FILE_SIZE) FROM XYF_SIZE_OFFSET XO" + 
					"  WHERE XO.FILE_ID = XU.FILE_ID), " + 
					"  XF.FILE_SIZE, " +
					"  NVL(XF.QUOTA,-1) QUOTA, XF.LOGGING_FLAG," +
					"  XF.HAS_LOCKS, XF.HAS_DEAD_PROPERTIES, XF.LATEST_VERSION," +
					"  XF.QUOTA_LOCKED, XF.TRASHCAN_PATH," +
					"  XF.PRE_MOVE_NAME, XU.VIRTUAL_SERVER, " +
					
					" (SELECT NVL(MAX(READ_FLAG),'N') " +
					"  || NVL(MAX(WRITE_FLAG),'N') || NVL(MAX(DELETE_FLAG), 'N') " +
					"     || NVL(MAX(PERMISSION_FLAG), 'N') || NVL(MAX(CHILD_INHERIT_READ_FLAG),'N') " +
					"     || NVL(MAX(CHILD_INHERIT_WRITE_FLAG),'N') || NVL(MAX(CHILD_INHERIT_DELETE_FLAG), 'N') " +
					"     || NVL(MAX(CHILD_INHERIT_PERMISSION_FLAG), 'N') || NVL(MAX(DIGEST), '00') || '#' " +
					"FROM XYF_ENTRY_ACLS XEA " +
					"   INNER JOIN XYF_CACHED_PRINCIPALS XCP ON " + 
					"    XEA.PRINCIPAL_ID = XCP.ALT_PRINCIPAL_ID " +
					"   WHERE XCP.PRINCIPAL_ID = ? " +
					"    AND XEA.FILE_ID = XF.FILE_ID), " +

					"  XF.HIGHEST_VERSION," +
					"  XF.VERSIONING_FLAGS, XF.CONTENT_LANGUAGE," +
					"  XF.OWNER_INHERIT_DELETE_FLAG, XF.OWNER_INHERIT_WRITE_FLAG," + 
					"  XF.HAS_SUBSCRIPTIONS, XU.PATH_ID, XF.LIFECYCLE_STATE, XF.ENTRY_ID," +
	                "  XFIP.STRING1, XFIP.STRING2, XFIP.STRING3, XFIP.STRING4, XFIP.STRING5," +
	                "  XFIP.LONG1, XFIP.LONG2, XFIP.LONG3, XFIP.LONG4, XFIP.LONG5," +
	                "  XFIP.TIMESTAMP1, XFIP.TIMESTAMP2, XFIP.TIMESTAMP3, XFIP.TIMESTAMP4, XFIP.TIMESTAMP5," + 
	                "  XFIP.DISPLAY1, XFIP.DISPLAY2, XFIP.DISPLAY3, XFIP.DISPLAY4, XFIP.DISPLAY5," +
	                "  XFIP.BIG_DECIMAL1, XFIP.BIG_DECIMAL2, XFIP.BIG_DECIMAL3, XFIP.BIG_DECIMAL4, XFIP.BIG_DECIMAL5 ");
	                   
		l_sql.append(" FROM ");

		// The FROM clause is appended to l_sql by the inherited
		// getCreateDirectoryEntrySqlFromClause, using the caller's table list and inline views.
		getCreateDirectoryEntrySqlFromClause( l_sql, p_from, p_inlineViews, "");

		// The constant true condition lets p_where be a series of " AND ..." fragments, such as
		// the one getDepthAndFullPathWhere returns. An empty p_where yields an unfiltered query.
		l_sql.append(" WHERE 1=1 ");
		l_sql.append( p_where );

		// ORDER BY is added only for a non-null value that is neither empty nor a single space.
		if ((p_orderBy != null) && (p_orderBy.length() > 0) && (!p_orderBy.equals(" ")))
			{
			l_sql.append( "ORDER BY " );
			l_sql.append( p_orderBy );
			}

		if (p_lockDBRow)
			{
			l_sql.append( " FOR UPDATE OF XF.FILE_ID " );
			}

		// A narrower range wraps the query in ROWNUM filters. With min 1 and max 10, the result is
		// SELECT * FROM (query) ROWNUM_INLINE_VIEW WHERE ROWNUM < ?, and getQueryRangeBinds
		// supplies 12, keeping ROWNUM 1 to 11.
		if ((p_range.getMin() != 1) || (p_range.getMax() != -1))
			{
			StringBuffer l_specialReturn = new StringBuffer(" SELECT * FROM (");
			
			// When min is not 1, an extra layer numbers the rows as RNUM so that the outermost
			// filter can drop the rows before min. For example, min 5 and max 10 bind 12 and then
			// 5, keeping RNUM 5 to 11. The order of these appends matches the order in
			// getQueryRangeBinds.
			if(p_range.getMin() != 1)
				{
				l_specialReturn.append(" SELECT ROWNUM_INLINE_VIEW.*, ROWNUM RNUM FROM (");
				}
			l_specialReturn.append(l_sql);
			l_specialReturn.append(") ROWNUM_INLINE_VIEW ");
			l_specialReturn.append(" WHERE ");
			l_specialReturn.append(" ROWNUM < ? ");
			
			//if the min is 1 then dont add the >= of rnums
			if(p_range.getMin() != 1)
				{
				l_specialReturn.append(") WHERE RNUM >= ? ");
				}
						
			l_sql = l_specialReturn;
			}

		return(l_sql.toString());
		}
	
	/**
	 * Builds the path filter fragment, whose placeholders must match the order
	 * getDepthAndFullPathBinds uses. Depth 2 on the root path ("" or "/") filters only by virtual
	 * server, which takes the whole server. Depth 1 adds the immediate children. Depth 2 adds
	 * every descendant through LIKE. Any other depth matches only the exact path.
	 */
	public String getDepthAndFullPathWhere(int p_depth, String p_fullPath)
		{
		StringBuffer l_depthWhere = new StringBuffer();
		l_depthWhere.append(" AND XU.VIRTUAL_SERVER = ? ");
		//no need to add where clause to root directory
		if( (!(p_depth == 2)) || ((!p_fullPath.equals("")) && (!p_fullPath.equals("/"))))
			{
			l_depthWhere.append(" AND (XU.FULL_PATH = ? ");
			if(p_depth == 1)//get the current directory AND the immediate children (does NOT use like)
				{
				if(p_fullPath.equals("") || p_fullPath.equals("/"))
					{
					// The root's children are found by PARENT_ID 0 rather than by a lookup of the
					// root's own file ID.
					l_depthWhere.append("OR XU.PARENT_ID = 0 ");
					}
				else
					{
					// The subquery resolves the directory's file ID from its path, which adds two
					// more binds: the path and the virtual server.
					l_depthWhere.append("OR XU.PARENT_ID = (SELECT FILE_ID FROM XYF_URLS WHERE FULL_PATH = ? AND VIRTUAL_SERVER = ?) ");
					}
				}
			else if(p_depth == 2)
				{
				// The LIKE appends '/%' to the bound path. For example, /a/b matches /a/b/c and
				// /a/b/c/d, but not /a/bc. Backslash is declared as the escape character.
				l_depthWhere.append("OR (XU.FULL_PATH LIKE ? || N'/%' ESCAPE N'\\' )");
				}
			l_depthWhere.append(") ");			
			}		
		return l_depthWhere.toString();
		}
	
	/**
	 * Appends bind values in the same order and under the same conditions as the placeholders from
	 * getDepthAndFullPathWhere. Strings go in as one-element String arrays, and integers are
	 * autoboxed.
	 */
	public void getDepthAndFullPathBinds(int p_depth, Vector p_binds, int p_virtualServer, String p_href) throws InternalException
		{
		p_binds.addElement(p_virtualServer);		
		if( (!(p_depth == 2)) || ((!p_href.equals("")) && (!p_href.equals("/"))))
			{
			p_binds.addElement(new String[] { p_href });	
			if(p_depth == 2)
				{
				// Only the LIKE operand goes through JDBCUtil.escapeStandardLikeString. The
				// equality operand above it is bound unchanged.
				p_binds.addElement(new String[] { JDBCUtil.escapeStandardLikeString(p_href) });
				}
			else if(p_depth == 1)//get the current directory AND the immediate children (does NOT use like)
				{
				if( (!(p_href.equals(""))) && (!(p_href.equals("/"))))
					{
					// These two values feed the depth-1 parent-ID subquery. They are skipped for
					// the root, matching the PARENT_ID = 0 form, which needs no binds.
					p_binds.addElement(new String[] { p_href });
					p_binds.addElement( p_virtualServer );
					}
				}
			}
		}
	
	
	/**
	 * Appends the range binds that createDirEntQuerySql's ROWNUM wrapper expects: max plus 2
	 * first, then min only when it is not 1. Nothing is added when the range equals
	 * QueryRange.NO_RANGE.
	 */
	public void getQueryRangeBinds(QueryRange p_range, Vector p_binds)
		{
		if (!p_range.equals(QueryRange.NO_RANGE)) 
			{
			// For example, max 10 binds 12 for ROWNUM < ?, so at most 11 rows pass that filter.
			p_binds.addElement( p_range.getMax() + 2);
			if (p_range.getMin() != 1)
				{
				p_binds.addElement(p_range.getMin());
				}
			}
		}
	
			
	}
