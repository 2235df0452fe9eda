package com.bridelin.fileSystem.trash.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

/**
 * Looks up entries whose trash-date custom property has passed, split into files and directories;
 * each call returns at most the given number of IDs.
 */
public class TrashPruningTimerTaskSql
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/trash/sql/TrashPruningTimerTaskSql.java#2 $");
	}

	public Set<Integer> getFilesWithExpiredTrashProp(int p_trashDatePropDef, Timestamp p_expiretime, int p_maxEntriesToLoad, JDBCConnection p_dbcon) throws InternalException
	{
		String l_entryTypeCondition = " AND XF.FILE_TYPE_CODE = 'F' ";
		return getEntriesWithExpiredTrashProp(p_trashDatePropDef, p_expiretime, p_maxEntriesToLoad, l_entryTypeCondition, p_dbcon);
	}

	/**
	 * With p_onlyEmpty set, only directories with no child rows in XYF_URLS are returned, so a
	 * directory is only picked up once its contents are gone.
	 */
	public Set<Integer> getDirectoriesWithExpiredTrashProp(boolean p_onlyEmpty, int p_trashDatePropDef, Timestamp p_expiretime, int p_maxEntriesToLoad, JDBCConnection p_dbcon) throws InternalException
	{
		String l_additionalCondition = " AND XF.FILE_TYPE_CODE = 'D' ";

		if (p_onlyEmpty)
		{
			l_additionalCondition += " AND NOT EXISTS(SELECT 1 FROM XYF_URLS WHERE PARENT_ID = XF.FILE_ID) ";
		}

		return getEntriesWithExpiredTrashProp(p_trashDatePropDef, p_expiretime, p_maxEntriesToLoad, l_additionalCondition, p_dbcon);
	}

	/**
	 * Returns entry IDs of entries with expired Trash dates.
	 * 
	 * @param p_trashDatePropDef
	 *            The property definition ID of custom property containing
	 *            trash expire time.
	 * @param p_expiretime
	 *            The expire time.
	 * @param p_maxEntriesToLoad
	 *            The max number of records to get.
	 * @param p_additionalCondition
	 *            The additional parameters for the SQL string.
	 * @param p_dbcon
	 *            The database connection.
	 * @return The set of entry IDs to remove.
	 * @throws InternalException
	 *             When system error occurs.
	 */
	protected Set<Integer> getEntriesWithExpiredTrashProp(int p_trashDatePropDef, Timestamp p_expiretime, int p_maxEntriesToLoad, String p_additionalCondition, JDBCConnection p_dbcon)
			throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		try
		{
			// The extra condition is pasted into the SQL text rather than bound, so it must be a
			// fixed fragment starting with AND that refers to the XF alias.
			l_stmt = p_dbcon.prepareStatement("SELECT XF.entry_id "
					+ "FROM    xyf_properties XFP1 "
					+ "INNER JOIN xyf_files XF ON XFP1.property_owner_id = XF.file_id "
					+ "WHERE XFP1.property_owner_type = 0 "
					+ "AND XFP1.property_definition_id = ? "
					+ "AND XFP1.date_value < ? "
					+ p_additionalCondition
					+ " LIMIT ? ");
			
			// Bind order must follow placeholder order: property definition, expire time, then the
			// LIMIT value that comes after the extra condition.
			int l_paramIndex = 1;
			l_stmt.setInt(l_paramIndex++, p_trashDatePropDef);
			l_stmt.setTimestamp(l_paramIndex++, p_expiretime);
			l_stmt.setInt(l_paramIndex++, p_maxEntriesToLoad);

			l_rset = l_stmt.executeQuery();
			// A set drops repeated entry IDs, so the result can hold fewer IDs than the limit even
			// when the limit was reached.
			Set<Integer> l_expiredFilesEntryIDs = new HashSet<Integer>();

			while (l_rset.next())
			{
				l_expiredFilesEntryIDs.add(l_rset.getInt(1));
			}
			return l_expiredFilesEntryIDs;
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("TrashPruningTimerTaskSql:94", l_sqe);
		}
		finally
		{
			// Close failures are swallowed so they never hide the result or the original SQL
			// error.
			try
			{
				if (l_rset != null)
				{
					l_rset.close();
				}
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
			catch (SQLException l_sqe)
			{
				// Do nothing.
			}
		}
	}

}
