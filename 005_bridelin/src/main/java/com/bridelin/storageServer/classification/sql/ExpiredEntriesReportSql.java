package com.bridelin.storageServer.classification.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Every row of XY_EXPIRED_ENTRIES is identified by REPORT_ID, PATH_NAME and VIRTUAL_SERVER, and
 * STATUS_CODE says what kind of row it is: codes 10 to 14 mark a report header and codes 20 and
 * above mark a report entry. The read queries split headers from entries by status range alone, so
 * a new code must stay inside the matching range.
 */
public class ExpiredEntriesReportSql
{

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/sql/ExpiredEntriesReportSql.java#14 $");
	}


	/**
	 * Creates the very first entry of a report, with a status of 10 (expiry report starting)
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, report id
	 * @param p_fullPath, path name of the container where the report is being run. In the case of collection 
	 * based searches, this will be a row that represents the collection. 
	 * @param p_vServerID, vserver ID
	 * @param p_expiryTimestamp, timestamp for when report entry was created
	 * @throws InternalException if a DB error occurs
	 */
	public int createNewReportHeader(JDBCConnection p_dbcon, int p_ID, String p_fullPath, int p_vServerID, Timestamp p_expiryTimestamp) throws InternalException
	{
		// The inner finally block closes the statement before the outer catch wraps any
		// SQLException, and close() failures are wrapped the same way. The same pattern is used in
		// every update method below.
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// The insert has no existence check, unlike addReportEntry, so calling this twice
				// for the same report, path and virtual server adds a second header row.
				l_stmt = p_dbcon.prepareStatement(
					"INSERT INTO XY_EXPIRED_ENTRIES "
					+ "(REPORT_ID, PATH_NAME, VIRTUAL_SERVER, "
					+ " STATUS_CODE, REPORT_DATE) "
					+ " SELECT "
					+ " ?, ?, ?, ?, ? FROM BRIDELIN_DUAL ");
				l_stmt.setInt(1, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_fullPath);
				l_stmt.setInt(3, p_vServerID);
				// The header's status 10 is what updateReportHeaderToComplete later looks for.
				l_stmt.setInt(4, 10);	// report started
				l_stmt.setTimestamp(5, p_expiryTimestamp);
				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.createNewReportHeader():68", l_sqe);
		}
	}	//end of createNewReportHeader()

	/**
	 * Inserts an entry into an existing report, with a status of 20 (expiry report entry started)
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, report id
	 * @param p_fullPath, path of the file to which the retention policy applies
	 * @param p_vServerID, vserver ID
	 * @param p_expiryTimestamp, timestamp for when report entry was created
	 * @throws InternalException if a DB error occurs
	 */
	public int addReportEntry(JDBCConnection p_dbcon, int p_ID, String p_fullPath, int p_vServerID, Timestamp p_expiryTimestamp) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
					"INSERT INTO XY_EXPIRED_ENTRIES "
					+ "(REPORT_ID, PATH_NAME, VIRTUAL_SERVER, "
					+ " STATUS_CODE, REPORT_DATE) "
					+ " SELECT "
					+ " ?, ?, ?, ?, ? FROM BRIDELIN_DUAL WHERE NOT EXISTS "
					+ " (SELECT 1 FROM XY_EXPIRED_ENTRIES "
					+ "  WHERE REPORT_ID = ? "
					+ "  AND PATH_NAME = ? "
					+ "  AND VIRTUAL_SERVER = ?) ");
				l_stmt.setInt(1, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_fullPath);
				l_stmt.setInt(3, p_vServerID);
				l_stmt.setInt(4, 20);	// entry started
				l_stmt.setTimestamp(5, p_expiryTimestamp);
				// Parameters 6 to 8 repeat 1 to 3 for the NOT EXISTS subquery. Both groups must be
				// set from the same arguments, or the duplicate check would look at a different
				// row from the one being inserted.
				l_stmt.setInt(6, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(7, p_fullPath);
				l_stmt.setInt(8, p_vServerID);

				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.addReportEntry():110", l_sqe);
		}
	}	// end of addReportEntry()

	/**
	 * updates the report header from status 10 (started) to 11 (complete)
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, report id
	 * @param p_fullPath, path of the file to which the retention policy applies
	 * @param p_vServerID, vserver ID
	 * @throws InternalException if a DB error occurs
	 */
	public int updateReportHeaderToComplete(JDBCConnection p_dbcon, int p_ID, String p_fullPath, int p_vServerID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Every status change below is a compare-and-set: the row moves only if it is
				// still in the expected earlier status. A return of 0 means no row was in that
				// state, because it was never created, was already moved, or the key did not
				// match, so callers should check the count.
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XY_EXPIRED_ENTRIES SET STATUS_CODE = ?"
					+ " WHERE REPORT_ID = ?"
					+ " AND PATH_NAME = ?"
					+ " AND VIRTUAL_SERVER = ?"
					+ " AND STATUS_CODE = ? ");

				// Move the header from 10 (started) to 11 (complete). Only 11 can then be locked
				// for purge.
				l_stmt.setInt(1, 11);
				l_stmt.setInt(2, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_fullPath);
				l_stmt.setInt(4, p_vServerID);
				l_stmt.setInt(5, 10);

				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.updateReportHeaderToComplete():145", l_sqe);
		}
	}	//end of updateReportHeaderToComplete()


	/**
	 * locks the report header by changing the status code from 11 (complete) to 12 (purge started)
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, report id
	 * @param p_fullPath, path of the file to which the retention policy applies
	 * @param p_vServerID, vserver ID
	 * @throws InternalException if a DB error occurs
	 */
	public int lockReportHeaderForPurge(JDBCConnection p_dbcon, int p_ID, String p_fullPath, int p_vServerID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Locking only matches status 11, so if two purges race for the same header, just
				// one update returns 1. The other gets 0 and should not go on with the purge.
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XY_EXPIRED_ENTRIES SET STATUS_CODE = ?"
					+ " WHERE REPORT_ID = ?"
					+ " AND PATH_NAME = ?"
					+ " AND VIRTUAL_SERVER = ?"
					+ " AND STATUS_CODE = ? ");

				l_stmt.setInt(1, 12);
				l_stmt.setInt(2, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_fullPath);
				l_stmt.setInt(4, p_vServerID);
				l_stmt.setInt(5, 11);

				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.lockReportHeaderForPurge():180", l_sqe);
		}
	}	//end of lockReportHeaderForPurge()


	/**
	 * updates the status of the report entry from 20 (started) to 21 (purge started)
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, report id
	 * @param p_fullPath, path of the file to which the retention policy applies
	 * @param p_vServerID, vserver ID
	 * @throws InternalException if a DB error occurs
	 */
	public int lockExpiredEntryForPurge(JDBCConnection p_dbcon, int p_ID, String p_fullPath, int p_vServerID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Entries must be moved from 20 to 21 before they can become 25 (purged) or 22
				// (error), since both of those updates match only status 21.
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XY_EXPIRED_ENTRIES SET STATUS_CODE = ?"
					+ " WHERE REPORT_ID = ?"
					+ " AND PATH_NAME = ?"
					+ " AND VIRTUAL_SERVER = ?"
					+ " AND STATUS_CODE = ? ");

				l_stmt.setInt(1, 21);
				l_stmt.setInt(2, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_fullPath);
				l_stmt.setInt(4, p_vServerID);
				l_stmt.setInt(5, 20);

				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.lockExpiredEntryForPurge():214", l_sqe);
		}
	}	//end of lockExpiredEntryForPurge()


	/**
	 * updates the status of the report entry from 21 (purge started) to 25 (purged)
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, report id
	 * @param p_fullPath, path of the file to which the retention policy applies
	 * @param p_vServerID, vserver ID
	 * @throws InternalException if a DB error occurs
	 */
	public int updateExpiredEntryToPurged(JDBCConnection p_dbcon, int p_ID, String p_fullPath, int p_vServerID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XY_EXPIRED_ENTRIES SET STATUS_CODE = ?"
					+ " WHERE REPORT_ID = ?"
					+ " AND PATH_NAME = ?"
					+ " AND VIRTUAL_SERVER = ?"
					+ " AND STATUS_CODE = ? ");

				l_stmt.setInt(1, 25);
				l_stmt.setInt(2, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_fullPath);
				l_stmt.setInt(4, p_vServerID);
				l_stmt.setInt(5, 21);

				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.updateExpiredEntryToPurged():230", l_sqe);
		}
	}	//end of updateExpiredEntryToPurged()



	/**
	 * updates the status of the report entry from 21 (purge started) to 22 (purge error)
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, report id
	 * @param p_fullPath, path of the file to which the retention policy applies
	 * @param p_vServerID, vserver ID
	 * @param p_messageCode, the message code stored with the entry
	 * @throws InternalException if a DB error occurs
	 */
	public int updateExpiredEntryToErrored(JDBCConnection p_dbcon, int p_ID, String p_fullPath, int p_vServerID, String p_messageCode) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Status 22 is the only transition that also writes STATUS_MESSAGE. An entry that
				// ends in 25 keeps whatever message it already had.
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XY_EXPIRED_ENTRIES"
					+ " SET STATUS_CODE = ?, "
					+ "    STATUS_MESSAGE = ?"
					+ " WHERE REPORT_ID = ?"
					+ " AND PATH_NAME = ?"
					+ " AND VIRTUAL_SERVER = ?"
					+ " AND STATUS_CODE = ? ");

				l_stmt.setInt(1, 22);
				// A plain setString is used for the message code, unlike the path, which goes
				// through setUTF8String.
				l_stmt.setString(2, p_messageCode);
				l_stmt.setInt(3, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_fullPath);
				l_stmt.setInt(5, p_vServerID);
				l_stmt.setInt(6, 21);

				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.updateExpiredEntryToErrored():285", l_sqe);
		}
	}


	/**
	 * updates the report header for completed purge (from 12 to 14)
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, report id
	 * @param p_fullPath, path of the file to which the retention policy applies
	 * @param p_vServerID, vserver ID
	 * @throws InternalException if a DB error occurs
	 */
	public int updateReportHeaderToPurgeComplete(JDBCConnection p_dbcon, int p_ID, String p_fullPath, int p_vServerID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// The header can reach 14 only from 12 (purge started). A header still at 10 or 11
				// is left as it is and the call returns 0.
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XY_EXPIRED_ENTRIES SET STATUS_CODE = ?"
					+ " WHERE REPORT_ID = ?"
					+ " AND PATH_NAME = ?"
					+ " AND VIRTUAL_SERVER = ?"
					+ " AND STATUS_CODE = ? ");

				l_stmt.setInt(1, 14);
				l_stmt.setInt(2, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_fullPath);
				l_stmt.setInt(4, p_vServerID);
				l_stmt.setInt(5, 12);

				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.updateReportHeaderToPurgeComplete():282", l_sqe);
		}
	}



	/**
	 * updates the report header for completed purge with errors (from 12 to 13)
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, report id
	 * @param p_fullPath, path of the file to which the retention policy applies
	 * @param p_vServerID, vserver ID
	 * @throws InternalException if a DB error occurs
	 */
	public int updateReportHeaderToPurgeCompleteWithErrors(JDBCConnection p_dbcon, int p_ID, String p_fullPath, int p_vServerID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// This gives the other end state for a locked header (12 to 13). Either this or
				// the 14 update succeeds, never both, since each needs status 12.
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE XY_EXPIRED_ENTRIES SET STATUS_CODE = ?"
					+ " WHERE REPORT_ID = ?"
					+ " AND PATH_NAME = ?"
					+ " AND VIRTUAL_SERVER = ?"
					+ " AND STATUS_CODE = ? ");

				l_stmt.setInt(1, 13);
				l_stmt.setInt(2, p_ID);
				((JDBCPreparedStatement)l_stmt).setUTF8String(3, p_fullPath);
				l_stmt.setInt(4, p_vServerID);
				l_stmt.setInt(5, 12);

				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.updateReportHeaderToPurgeCompleteWithErrors():316", l_sqe);
		}
	}



	/**
	 * Returns the header rows (status codes up to 14) of a given report
	 *
	 * @param p_dbcon, the database connection
	 * @param p_reportID, the report ID
	 * @Return JDBCResultsetWrapper, which wraps the results of the query
	 * @throws InternalException if a DB error occurs
	 */
	public JDBCResultSetWrapper getReportHeader(JDBCConnection p_dbcon, int p_reportID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// The status <= 14 filter returns every header state from 10 to 14 and leaves out
			// entries. Any status code below 10 would also be counted as a header here.
			l_stmt = p_dbcon.prepareStatement(
				"SELECT PATH_NAME, "
				+ " STATUS_CODE, "
				+ " STATUS_MESSAGE, "
				+ " REPORT_DATE "
				+ " FROM XY_EXPIRED_ENTRIES "
				+ " WHERE REPORT_ID = ? "
				+ " AND STATUS_CODE <= ? ");

			l_stmt.setInt(1, p_reportID);
			l_stmt.setInt(2, 14);	// highest header status

			l_rset = l_stmt.executeQuery();

			// The statement and result set are not closed here on success. Both pass to the
			// wrapper, and whoever receives it must close it. They are closed locally only when an
			// SQLException is thrown.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if(l_rset != null)
					l_rset.close();
				if(l_stmt != null)
					l_stmt.close();
			}
			catch(SQLException l_sqe2)
			{
				//ignored
			}

			throw new InternalException("ExpiredEntriesReportSql:172", l_sqe);
		}
	}



	/**
	* Returns the entries of a given report, i.e. the rows with status codes of 20 and above.
	*
	* @param p_dbcon, the database connection
	* @param p_reportID, the report ID
	* @Return JDBCResultsetWrapper, which wraps the results of the query
	* @throws InternalException if a DB error occurs
	*/
	public JDBCResultSetWrapper getReportEntries (JDBCConnection p_dbcon, int p_reportID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// The status >= 20 filter returns entries in every state (20, 21, 22 and 25) and
			// leaves out the report's header rows.
			l_stmt = p_dbcon.prepareStatement(
							 "SELECT PATH_NAME, "
							 + " STATUS_CODE, "
							 + " STATUS_MESSAGE, "
							 + " REPORT_DATE "
							 + " FROM XY_EXPIRED_ENTRIES "
							 + " WHERE REPORT_ID = ? "
							 + " AND STATUS_CODE >= ? ");

			l_stmt.setInt(1, p_reportID);
			l_stmt.setInt(2, 20);	// lowest entry status

			l_rset = l_stmt.executeQuery();

			// On success the statement and result set stay open inside the returned wrapper, and
			// the caller has to release them.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

		}
		catch(SQLException l_sqe)
		{
			try
			{
				if(l_rset != null)
					l_rset.close();
				if(l_stmt != null)
					l_stmt.close();
			}
			catch(SQLException l_sqe2)
			{
				//ignored
			}

			throw new InternalException("ExpiredEntriesReportSql:199", l_sqe);
		}
	}	// end of getReportEntries()


	/**
	 * Returns the list of report headers for a given virtual server
	 *
	 * @param p_dbcon, the database connection
	 * @param p_virtualServer, virtual server
	 * @Return JDBCResultsetWrapper, which wraps the results of the query
	 * @throws InternalException if a DB error occurs
	 */
	public JDBCResultSetWrapper getAllReportHeaders(JDBCConnection p_dbcon, int p_virtualServer) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// This query is not limited to one report. It returns the header rows of all reports
			// on the virtual server, which is why REPORT_ID is selected too.
			l_stmt = p_dbcon.prepareStatement(
				"SELECT REPORT_ID, "
				+ " PATH_NAME, "
				+ " STATUS_CODE, "
				+ " STATUS_MESSAGE, "
				+ " REPORT_DATE "
				+ " FROM XY_EXPIRED_ENTRIES "
				+ " WHERE STATUS_CODE <= ? "
				+ " AND VIRTUAL_SERVER = ? ");

			l_stmt.setInt(1, 14);	// highest header status
			l_stmt.setInt(2, p_virtualServer);

			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if(l_rset != null)
					l_rset.close();
				if(l_stmt != null)
					l_stmt.close();
			}
			catch(SQLException l_sqe2)
			{
				//ignored
			}

			throw new InternalException("ExpiredEntriesReportSql:172", l_sqe);
		}
	}

	/**
	 * deletes report entries 
	 *
	 * @param p_dbcon, the database connection
	 * @param p_ID, the report ID
	 * @param p_vServerID, the vserver id
	 * @throws InternalException if a db error occurs
	 */
	public int purgeReport(JDBCConnection p_dbcon, int p_ID, int p_vServerID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// The delete matches on report and virtual server only, so it removes the header
				// and all entries of the report together, whatever their status. The return value
				// is the total number of rows deleted.
				l_stmt = p_dbcon.prepareStatement(
							 "DELETE FROM XY_EXPIRED_ENTRIES"
							 + " WHERE REPORT_ID = ?"
							 + " AND VIRTUAL_SERVER = ? ");

				l_stmt.setInt(1, p_ID);
				l_stmt.setInt(2, p_vServerID);

				return l_stmt.executeUpdate();

			}
			finally
			{
				if(l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe)
		{
			throw new InternalException("ExpiredEntriesReportSql.purgeReport():435", l_sqe);
		}
	}	// end of purgeReport() method.

	
}	//end of class
