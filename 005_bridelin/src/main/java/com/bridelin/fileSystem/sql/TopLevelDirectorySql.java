/*
 * Reads, adds, renames and removes rows of XY_ROOT_DIRECTORIES, where each top level directory is
 * keyed by virtual server id and directory name and records its file location, creator, last
 * updater and timestamps. Every method runs one prepared statement on the caller's JDBCConnection
 * and turns any SQLException into an InternalException. The update methods close their statement
 * before returning, while find and query hand the open statement and result set to a
 * JDBCResultSetWrapper and close them only when the query fails. Directory names are always bound
 * through setUTF8String.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *	SQL code for top level directories
 */

public class TopLevelDirectorySql
{
	/**
	 * Registers this class's version id string with ClassVersionCache when the class is loaded.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/TopLevelDirectorySql.java#33 $");
	}

	/**
	 * Looks up FILE_LOCATION for the directory whose name and virtual server id both match
	 * exactly, so the wrapper holds at most the rows with that key pair and is empty when none
	 * exists.
	 */
	public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_tlDir, int p_virtualServer) throws InternalException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;

		try
		{
			l_stmt=p_dbcon.prepareStatement("SELECT FILE_LOCATION FROM XY_ROOT_DIRECTORIES WHERE ROOT_DIRECTORY_NAME = ? AND ROOT_DIRECTORY_VIRTUAL_SERVER = ?");

			((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_tlDir);
			l_stmt.setInt(2,p_virtualServer);

			l_rset=l_stmt.executeQuery();
			// The statement and result set are not closed on the success path, because the
			// returned wrapper still reads from them.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_sqe)
		{
			// Failures while closing are swallowed so that the original SQLException is the one
			// wrapped and thrown.
			try
			{
				if(l_rset!=null)
					l_rset.close();
				if(l_stmt!=null)
					l_stmt.close();
			}
			catch(SQLException l_sqe2)
			{
			}

			throw new InternalException("TopLevelDirectorySql:20",l_sqe);
		}
	}

	/**
	 * Adds a directory row with only the base columns; the creating user is written as both
	 * CREATED_BY and LAST_UPDATED_BY.
	 */
	public void insert(JDBCConnection p_dbcon, int p_virtualServer, String p_tlDirectory, int p_creatingUser, String p_fileSystem) throws InternalException
	{
		PreparedStatement l_stmt=null;

		try
		{
			try
			{
				// One timestamp is read once and bound to both CREATION_DATE and LAST_UPDATE_DATE,
				// so a new row's two dates are equal.
				Timestamp l_rightNow = ServletUtil.getGMT();

				l_stmt=p_dbcon.prepareStatement("INSERT INTO XY_ROOT_DIRECTORIES (ROOT_DIRECTORY_VIRTUAL_SERVER, ROOT_DIRECTORY_NAME, CREATED_BY, CREATION_DATE, LAST_UPDATED_BY, LAST_UPDATE_DATE, FILE_LOCATION) VALUES (?, ?, ?, ?, ?, ?, ?)");

				l_stmt.setInt(1, p_virtualServer);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_tlDirectory);
				l_stmt.setInt(3, p_creatingUser);
				l_stmt.setTimestamp(4, l_rightNow);
				l_stmt.setInt(5, p_creatingUser);
				l_stmt.setTimestamp(6, l_rightNow);
				l_stmt.setString(7, p_fileSystem);

				l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
					l_stmt.close();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("TopLevelDirectorySql:40",l_se);
		}
	}

	/**
	 * Same as the base insert but also fills PROD_INDEX_ID; all three overloads share the same
	 * error tag, so a logged failure does not show which one ran.
	 */
	public void insert(JDBCConnection p_dbcon, int p_virtualServer, String p_tlDirectory, int p_creatingUser, String p_fileSystem, int p_productionIndexId) throws InternalException
	{
		PreparedStatement l_stmt=null;

		try
		{
			try
			{
				Timestamp l_rightNow = ServletUtil.getGMT();

				l_stmt=p_dbcon.prepareStatement("INSERT INTO XY_ROOT_DIRECTORIES (ROOT_DIRECTORY_VIRTUAL_SERVER, ROOT_DIRECTORY_NAME, CREATED_BY, CREATION_DATE, LAST_UPDATED_BY, LAST_UPDATE_DATE, FILE_LOCATION, PROD_INDEX_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

				l_stmt.setInt(1, p_virtualServer);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_tlDirectory);
				l_stmt.setInt(3, p_creatingUser);
				l_stmt.setTimestamp(4, l_rightNow);
				l_stmt.setInt(5, p_creatingUser);
				l_stmt.setTimestamp(6, l_rightNow);
				l_stmt.setString(7, p_fileSystem);
				l_stmt.setInt(8, p_productionIndexId);

				l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
					l_stmt.close();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("TopLevelDirectorySql:40",l_se);
		}
	}

	/**
	 * Same as the previous overload but also fills PREP_INDEX_ID.
	 */
	public void insert(JDBCConnection p_dbcon, int p_virtualServer, String p_tlDirectory, int p_creatingUser, String p_fileSystem, int p_productionIndexId, int p_preparationIndexId) throws InternalException
	{
		PreparedStatement l_stmt=null;

		try
		{
			try
			{
				Timestamp l_rightNow = ServletUtil.getGMT();

				l_stmt=p_dbcon.prepareStatement("INSERT INTO XY_ROOT_DIRECTORIES (ROOT_DIRECTORY_VIRTUAL_SERVER, ROOT_DIRECTORY_NAME, CREATED_BY, CREATION_DATE, LAST_UPDATED_BY, LAST_UPDATE_DATE, FILE_LOCATION, PROD_INDEX_ID, PREP_INDEX_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

				l_stmt.setInt(1, p_virtualServer);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_tlDirectory);
				l_stmt.setInt(3, p_creatingUser);
				l_stmt.setTimestamp(4, l_rightNow);
				l_stmt.setInt(5, p_creatingUser);
				l_stmt.setTimestamp(6, l_rightNow);
				l_stmt.setString(7, p_fileSystem);
				l_stmt.setInt(8, p_productionIndexId);
				l_stmt.setInt(9, p_preparationIndexId);

				l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
					l_stmt.close();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("TopLevelDirectorySql:40",l_se);
		}
	}

	/**
	 * Removes the row matching both virtual server id and name; the row count from executeUpdate
	 * is discarded, so deleting a missing directory raises no error.
	 */
	public void delete(JDBCConnection p_dbcon, int p_virtualServer, String p_tlDirectory) throws InternalException
	{
		PreparedStatement l_stmt=null;

		try
		{
			try
			{
				l_stmt=p_dbcon.prepareStatement("DELETE FROM XY_ROOT_DIRECTORIES WHERE ROOT_DIRECTORY_VIRTUAL_SERVER = ? AND ROOT_DIRECTORY_NAME = ?");

				l_stmt.setInt(1, p_virtualServer);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_tlDirectory);

				l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
					l_stmt.close();
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("TopLevelDirectorySql:80",l_se);
		}
	}

	/**
	 * Renames a directory on one virtual server and sets its location, matching the row by
	 * p_oldName; passing the same value for old and new name changes only the location and audit
	 * columns.
	 */
	public void updateTopLevelDirectory(JDBCConnection p_dbcon,
										int p_virtualServer,
										String p_newName,
										String p_location,
										String p_oldName,
										int	   p_User)
		throws InternalException
	{
		PreparedStatement l_stmt=null;

		try
		{
			try
			{
				l_stmt=p_dbcon.prepareStatement("UPDATE XY_ROOT_DIRECTORIES SET " +
								 "ROOT_DIRECTORY_NAME = ?, " +
								 "FILE_LOCATION = ?, " +
								 "LAST_UPDATE_DATE = ?, " +
								 "LAST_UPDATED_BY = ? " +
								 "WHERE ROOT_DIRECTORY_NAME = ? AND " +
								 "ROOT_DIRECTORY_VIRTUAL_SERVER = ? ");

				// The counter binds values in placeholder order: new name 1, location 2, date 3,
				// user 4, old name 5, virtual server 6, so SET and WHERE values must not be
				// reordered independently.
				int ii=1;
				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_newName);
				l_stmt.setString(ii++, p_location);

				Timestamp l_rightNow = ServletUtil.getGMT();

				l_stmt.setTimestamp(ii++, l_rightNow);
				l_stmt.setInt(ii++, p_User);

				((JDBCPreparedStatement)l_stmt).setUTF8String(ii++, p_oldName);
				l_stmt.setInt(ii++, p_virtualServer);

				l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
				{
					l_stmt.close();
				}
			}
		}
		catch(SQLException l_se)
		{
			throw new InternalException("TopLevelDirectorySql:198",l_se);
		}
	}

	/**
	 * Finds directories by pattern, returning name and virtual server id, joining
	 * XY_VIRTUAL_SERVERS so the server can be matched by its name rather than its id.
	 */
	public JDBCResultSetWrapper query(JDBCConnection p_dbcon, String p_name, String p_virtualServer) throws InternalException
	{
		PreparedStatement l_stmt=null;
		ResultSet l_rset=null;
		try
		{
			//Select the names and virtual servers of all top level directories with matching names on matching servers
			l_stmt=p_dbcon.prepareStatement("SELECT XRD.ROOT_DIRECTORY_NAME, XRD.ROOT_DIRECTORY_VIRTUAL_SERVER FROM XY_ROOT_DIRECTORIES XRD, " +
				     "XY_VIRTUAL_SERVERS XVS " +
				     "WHERE UPPER(XRD.ROOT_DIRECTORY_NAME) LIKE UPPER(?) AND XVS.NAME LIKE " + p_dbcon.getVarcharStmtParam(XY_VIRTUAL_SERVERS.NAME) +" AND XVS.ID = XRD.ROOT_DIRECTORY_VIRTUAL_SERVER");

			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_name);
			// Both values are used with LIKE, and no wildcards are added here, so callers supply
			// any wildcards themselves; the name match is case-insensitive because both sides are
			// upper-cased.
			l_stmt.setString(2, p_virtualServer);

			l_rset=l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_sqe)
		{
			// As in find, the statement and result set are closed here only on failure, and errors
			// from closing are ignored.
			try
			{
				if(l_rset!=null)
				l_rset.close();
				if(l_stmt!=null)
				l_stmt.close();
			}
			catch(SQLException l_sqe2)
			{
			}

			throw new InternalException("TopLevelDirectorySql:120",l_sqe);
		}
	}

}
