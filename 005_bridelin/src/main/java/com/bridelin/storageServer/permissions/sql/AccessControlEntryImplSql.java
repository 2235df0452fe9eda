/*
 * Writes per-principal access flags for a file into XYF_ENTRY_ACLS over a connection supplied by
 * the caller. One method removes the row for a file and principal. The other writes all eight
 * flags, updating the existing row or inserting a new one when no row matched. Flags are stored as
 * 'Y' or 'N' strings by the shared setBoolean helper. Each statement is closed in a finally block,
 * and any SQLException is wrapped in an InternalException.
 */
package com.bridelin.storageServer.permissions.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/sql/AccessControlEntryImplSql.java#19 $</p>
 * 
 */
public class AccessControlEntryImplSql {

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/permissions/sql/AccessControlEntryImplSql.java#19 $");
	}

	/**
	 * Delete the ACLs for the given file id and principal id
	 */
	public void deleteAcls(JDBCConnection p_dbcon, int p_fileID, int p_principalID) throws InternalException {
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Removes every row that matches both keys. If no row matches, the table is left
				// as it was and no error is raised.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_ENTRY_ACLS WHERE FILE_ID = ? AND PRINCIPAL_ID = ?");
				// The int file ID is widened to long for binding, so its value is unchanged.
				l_stmt.setLong(1,p_fileID);
				l_stmt.setInt(2,p_principalID);
				l_stmt.execute();
			} finally {
				// The close runs whether execute succeeded or threw. A failing close is also
				// turned into an InternalException by the outer catch.
				if(l_stmt !=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("AccessControlEntryImplSql:10",l_sqe);
		}
	}// deleteAcls()

	/**
	 * First tries an update to update the existing ACLs with the new values.
	 * If that returns 0 (no ACL for the file and principal) then the function INSERTs the new ACLs.
	 */
	public void updateAcls(JDBCConnection p_dbcon, boolean p_readable, boolean p_writeable, boolean p_deleteable,
            boolean p_permissionable, boolean p_childInheritReadable, boolean p_childInheritWriteable, 
            boolean p_childInheritDeleteable, boolean p_childInheritPermissionable, int p_fileID, int p_principalID) 
            throws InternalException {

		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_ENTRY_ACLS SET READ_FLAG = ?, WRITE_FLAG = ?, DELETE_FLAG = ?, PERMISSION_FLAG = ?, " +
						 "CHILD_INHERIT_READ_FLAG = ?, CHILD_INHERIT_WRITE_FLAG = ?, CHILD_INHERIT_DELETE_FLAG = ?, CHILD_INHERIT_PERMISSION_FLAG = ? " +
						 "WHERE FILE_ID = ? AND PRINCIPAL_ID = ? ");

				// populate statement and execute
				setBoolean(l_stmt, 1, p_readable);
				setBoolean(l_stmt, 2, p_writeable);
				setBoolean(l_stmt, 3, p_deleteable);
				setBoolean(l_stmt, 4, p_permissionable);

				setBoolean(l_stmt, 5, p_childInheritReadable);
				setBoolean(l_stmt, 6, p_childInheritWriteable);
				setBoolean(l_stmt, 7, p_childInheritDeleteable);
				setBoolean(l_stmt, 8, p_childInheritPermissionable);

				l_stmt.setLong(9, p_fileID);
				l_stmt.setInt(10, p_principalID);

				// executeUpdate returns the number of rows changed, so 0 means no row exists yet
				// for this file and principal. For example, a first grant to principal 42 on file
				// 7 updates nothing and falls through to the INSERT. The update statement is
				// closed before the insert statement reuses the variable, so the finally block
				// only has the last one left to close.
				if ( l_stmt.executeUpdate() == 0 ) {
					l_stmt.close();
					l_stmt=null;
					// The insert binds the same values in a different order: the two keys at
					// positions 1 and 2, then the eight flags at positions 3 to 10.
					l_stmt = p_dbcon.prepareStatement("INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
						 "CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) " +
						 "VALUES (?,?,?,?,?,?,?,?,?,?)");

					l_stmt.setLong(1, p_fileID);
					l_stmt.setInt(2, p_principalID);

					setBoolean(l_stmt, 3, p_readable);
					setBoolean(l_stmt, 4, p_writeable);
					setBoolean(l_stmt, 5, p_deleteable);
					setBoolean(l_stmt, 6, p_permissionable);

					setBoolean(l_stmt, 7, p_childInheritReadable);
					setBoolean(l_stmt, 8, p_childInheritWriteable);
					setBoolean(l_stmt, 9, p_childInheritDeleteable);
					setBoolean(l_stmt, 10, p_childInheritPermissionable);

					l_stmt.execute();
				}
			} finally {
				if(l_stmt !=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("AccessControlEntryImplSql:188",l_sqe);
		}
	}// updateAcls()

    /**
     * Convenience method for converting a boolean to 'Y' or 'N'
     * and set a prepared statement parameter.
     */
    private static void setBoolean(PreparedStatement p_stmt, int p_index, boolean p_condition) 
        throws SQLException 
    {
        // true binds 'Y' and false binds 'N'. No third value exists, so a flag column never
        // receives null through this helper.
        if (p_condition) {
            p_stmt.setString(p_index, "Y");
        }
        else {
            p_stmt.setString(p_index, "N");
        }
    }            

}
