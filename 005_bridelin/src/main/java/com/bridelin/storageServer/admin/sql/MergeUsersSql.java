/*
 * Holds the SQL steps that fold one principal, the secondary, into another, the primary, on a
 * JDBCConnection the caller supplies. The methods move ownership, authorship, locks, comments,
 * subscriptions, ACL rows, role and group memberships, user profile rows and lookup aliases from
 * the secondary id to the primary id. The class keeps no state. Each method prepares its own
 * statements and turns any SQLException into an InternalException. Each method closes its
 * statements before returning, except the two that return a JDBCResultSetWrapper, which hand over
 * the open statement and result set. File-scoped methods take exclusive FILE_ID bounds p_less and
 * p_greater, which can be chosen from getFileIdRange; no method commits, so whether a series of
 * calls applies as a whole depends on the connection's transaction.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

/**
* Class which does the SQL work for merging users
* <P>
*/

public class MergeUsersSql{

	static {
		// Registers this class's identifier string with ClassVersionCache once, when the class is
		// first loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.119/wfs/src/com/bridelin/storageServer/admin/sql/MergeUsersSql.java#1 $");
	}


	/**
	 * Returns one row whose two columns are the smallest and largest FILE_ID in XYF_FILES; on an
	 * empty table both columns are SQL NULL. On success the statement and result set stay open and
	 * are passed into the wrapper, so the caller releases them through it.
	 */
	public JDBCResultSetWrapper getFileIdRange(JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			l_stmt = p_dbcon.prepareStatement("SELECT " + " MIN(FILE_ID), " + " MAX(FILE_ID) " + " FROM XYF_FILES ");
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

		}
		catch (SQLException l_sqe) {
			// Closes whatever was opened before rethrowing; a failure while closing is ignored so
			// that the original SQLException is the one reported.
			try {
				if (l_rset != null)
					l_rset.close();
				if (l_stmt != null)
					l_stmt.close();
			}
			catch (SQLException l_sqe2) {
			}

			throw new InternalException("MergeUsersSql:147", l_sqe);
		}
	}


	/**
	 * Reassigns three user columns of XYF_FILES from the secondary id to the primary id: owner,
	 * creator and last updater, each in its own UPDATE limited to p_greater < FILE_ID < p_less.
	 * Both bounds are exclusive: p_less=101 and p_greater=0 cover FILE_ID 1 through 100, while
	 * adjacent bounds such as 5 and 4 cover nothing.
	 */
	public void changeFilePrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, int p_less, int p_greater, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILES SET OWNER_PRINCIPAL_ID = ?" + " WHERE OWNER_PRINCIPAL_ID = ?" + " AND FILE_ID < ? AND FILE_ID > ?  ");
				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.setInt(3, p_less);
				l_stmt.setInt(4, p_greater);
				l_stmt.executeUpdate();
				// Each statement is closed before the variable is reused, because the finally
				// block can only close the last one assigned.
				l_stmt.close();

				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILES SET CREATED_BY = ?" + " WHERE CREATED_BY = ?" + " AND FILE_ID < ? AND FILE_ID > ?  ");
				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.setInt(3, p_less);
				l_stmt.setInt(4, p_greater);
				l_stmt.executeUpdate();
				l_stmt.close();

				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILES SET LAST_UPDATED_BY = ?" + " WHERE LAST_UPDATED_BY = ?" + " AND FILE_ID < ? AND FILE_ID > ?  ");
				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.setInt(3, p_less);
				l_stmt.setInt(4, p_greater);
				// If this or an earlier update throws, the updates already executed are not undone
				// here; that is left to the connection's transaction.
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			// Every write method uses this same label, so the wrapped SQLException is what
			// identifies the failing statement.
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Moves locks held by the secondary id to the primary. A lock has no FILE_ID of its own, so it
	 * qualifies when at least one of its XYF_FILE_LOCKS links points at a file inside the
	 * exclusive range. A lock linked to files both inside and outside the range is moved as a
	 * whole.
	 */
	public void changeLockPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, int p_less, int p_greater, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_LOCKS SET LOCK_PRINCIPAL_ID = ?" + " WHERE LOCK_PRINCIPAL_ID = ?" +
																					" AND EXISTS (SELECT 1 FROM XYF_FILE_LOCKS XFL WHERE XFL.LOCK_ID = XYF_LOCKS.LOCK_ID" +
																					" AND XFL.FILE_ID < ? AND XFL.FILE_ID > ? ) ");

				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.setInt(3, p_less);
				l_stmt.setInt(4, p_greater);
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Reassigns comment authorship only on files inside the exclusive FILE_ID range; comments by
	 * other principals and files outside the range are untouched.
	 */
	public void changeCommentsPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, int p_less, int p_greater, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_COMMENTS SET AUTHOR_ID = ?" + " WHERE AUTHOR_ID = ?" + " AND FILE_ID < ? AND FILE_ID > ?  ");

				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.setInt(3, p_less);
				l_stmt.setInt(4, p_greater);
				l_stmt.executeUpdate();
			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Moves the secondary's file subscriptions to the primary within the exclusive range. The
	 * UPDATE is applied as written, with no check for a subscription the primary already holds on
	 * the same file; any constraint failure from the database surfaces as an InternalException.
	 */
	public void changeSubscriptionPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, int p_less, int p_greater, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_SUBSCRIPTIONS SET SUBSCRIBER = ?" + " WHERE SUBSCRIBER = ?" + " AND FILE_ID < ? AND FILE_ID > ? ");

				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.setInt(3, p_less);
				l_stmt.setInt(4, p_greater);
				l_stmt.executeUpdate();
			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Moves ownership of retention schedules. Unlike the file methods it takes no FILE_ID range,
	 * so one call covers the whole table.
	 */
	public void changeRetentionSchedulePrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XY_RETENTION_SCHEDULES SET OWNER_ID = ?" + " WHERE OWNER_ID = ? ");

				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.executeUpdate();
			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}

	/**
	 * Retires the secondary internal id in the XYF_ lookup tables. Its XYF_PRINCIPAL_LOOKUPS rows
	 * are deleted, then every alias that pointed at it is repointed to the primary internal id, so
	 * those alias names resolve to the merged user.
	 */
	public void changeDocStoreUserPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {

			try {

				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_PRINCIPAL_LOOKUPS " + " WHERE INTERNAL_PRINCIPAL_ID = ? ");

				l_stmt.setInt(1, p_secondaryPrincipalId);
				l_stmt.executeUpdate();
				l_stmt.close();

				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_PRINCIPAL_LOOKUP_ALIASES SET INTERNAL_PRINCIPAL_ID = ?"
																						+ " WHERE INTERNAL_PRINCIPAL_ID = ? ");

				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * The same retirement keyed by external string principal IDs in the XY_ tables. The
	 * secondary's alias row is removed, then the XY_PRINCIPAL_LOOKUPS rows carrying the secondary
	 * principal ID are renamed to the primary principal ID.
	 */
	public void removeBridelinPrincipalAlias(String p_primaryPrincipalID, String p_secondaryPrincipalID, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {

			try {

				// The cast to JDBCPreparedStatement is needed for setUTF8String and relies on the
				// connection returning that type; any other PreparedStatement would raise
				// ClassCastException rather than SQLException.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PRINCIPAL_LOOKUP_ALIASES WHERE PRINCIPAL_ID = ? ");

				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_secondaryPrincipalID);
				l_stmt.executeUpdate();
				l_stmt.close();

				// Runs after the alias delete, so the secondary name no longer exists as an alias
				// by the time its lookup rows take the primary name.
				l_stmt = p_dbcon.prepareStatement("UPDATE XY_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID = ? WHERE PRINCIPAL_ID = ? ");

				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_primaryPrincipalID);
				((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_secondaryPrincipalID);
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * The same steps as removeBridelinPrincipalAlias, applied to the XYF_ tables.
	 */
	public void removeDocstorePrincipalAlias(String p_primaryPrincipalID, String p_secondaryPrincipalID, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {

			try {

				// If this delete succeeds and the following update fails, the alias is already
				// gone while the lookup rows still carry the secondary name, unless the
				// transaction rolls back.
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_PRINCIPAL_LOOKUP_ALIASES WHERE PRINCIPAL_ID = ? ");

				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_secondaryPrincipalID);
				l_stmt.executeUpdate();
				l_stmt.close();

				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_PRINCIPAL_LOOKUPS SET PRINCIPAL_ID = ? WHERE PRINCIPAL_ID = ? ");

				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_primaryPrincipalID);
				((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_secondaryPrincipalID);
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}




	/**
	*	return a list of principalIds that share an internal principal id with the given principal id,
	* excluding the given one.
	*/
	public List<String> getSecondaryUsersFromPrimary(JDBCConnection l_dbcon, String p_unmergePrincipal, boolean p_globalSchema) throws InternalException{

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			// p_globalSchema chooses the XY_ alias table, otherwise the XYF_ one. Only these two
			// fixed literals are concatenated into the SQL; the principal itself is bound as a
			// parameter.
			String l_sqlFrom = p_globalSchema ?  "XY_PRINCIPAL_LOOKUP_ALIASES PLA1, XY_PRINCIPAL_LOOKUP_ALIASES PLA2 " :
					"XYF_PRINCIPAL_LOOKUP_ALIASES PLA1, XYF_PRINCIPAL_LOOKUP_ALIASES PLA2 ";


			// Self-join: PLA2 locates the given principal's row and PLA1 every other alias sharing
			// its INTERNAL_PRINCIPAL_ID. Example: with aliases A→7, B→7 and C→9, asking for A
			// yields [B]. A principal with no alias row, or with no sibling, yields an empty list.
			l_stmt = l_dbcon.prepareStatement ( "SELECT PLA1.PRINCIPAL_ID FROM  "
					+ l_sqlFrom
					+ " WHERE PLA1.INTERNAL_PRINCIPAL_ID = PLA2.INTERNAL_PRINCIPAL_ID "
					+ "AND PLA2.PRINCIPAL_ID = ? "
					+ "AND PLA1.PRINCIPAL_ID <> PLA2.PRINCIPAL_ID" );

			((JDBCPreparedStatement)l_stmt).setUTF8String ( 1, p_unmergePrincipal );

			l_rset = l_stmt.executeQuery();

			List<String> l_list = new LinkedList<String>();

			while ( l_rset.next() )
				l_list.add( l_rset.getString(1) );

			// This method reads all rows itself and closes both objects before returning, unlike
			// the wrapper-returning methods; if next or getString throws, the catch below closes
			// them instead.
			l_rset.close();
			l_stmt.close();

			return l_list;

		}
		catch ( SQLException l_sqe ) {
			try {
				if (l_rset != null) l_rset.close();
				if (l_stmt != null) l_stmt.close();
			}
			catch ( SQLException l_sqe2 ) {}

			throw new InternalException("MergeUsersSql:257", l_sqe);
		}
	}


	/**
	 * Folds the secondary IDG_USERS row into the primary and retires the secondary internal id in
	 * the XY_ lookup tables. Five statements run in a fixed order, and each relies on the ones
	 * before it having already reshaped IDG_USERS.
	 */
	public void changeBridelinUserPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				//moves the secondary IDG entry to the primary id unless the primary already has one
				l_stmt = p_dbcon.prepareStatement(	"UPDATE IDG_USERS" +
																					" SET PRINCIPAL_ID = ?" +
																					" WHERE PRINCIPAL_ID = ?" +
																					" AND NOT EXISTS ( SELECT 1 FROM IDG_USERS IDU1 WHERE IDU1.PRINCIPAL_ID = ? ) ");

				// Parameter 3 repeats the primary id for the NOT EXISTS check. If the primary
				// already has a row, nothing is renamed, and the secondary row stays in place for
				// the fill step below.
				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.setInt(3, p_primaryPrincipalId);
				l_stmt.executeUpdate();
				l_stmt.close();

				//fill null columns of the primary user with the values of the secondary user
				l_stmt = p_dbcon.prepareStatement(
					"UPDATE IDG_USERS " +
					" SET " +
					" USERNAME=  COALESCE(USERNAME, (SELECT IDG.USERNAME FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					" USER_SERVER=  COALESCE(USER_SERVER, (SELECT IDG.USER_SERVER FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"DISPLAY_NAME= COALESCE(DISPLAY_NAME, (SELECT IDG.DISPLAY_NAME FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"USER_AUTHENTICATION_TYPE=  COALESCE(USER_AUTHENTICATION_TYPE, (SELECT IDG.USER_AUTHENTICATION_TYPE FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"USER_AUTHENTICATOR= COALESCE(USER_AUTHENTICATOR, ( SELECT IDG.USER_AUTHENTICATOR FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"HOME_DIRECTORY= COALESCE(HOME_DIRECTORY, ( SELECT IDG.HOME_DIRECTORY FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"HOME_DIRECTORY_VIRTUAL_SERVER= COALESCE(HOME_DIRECTORY_VIRTUAL_SERVER, (SELECT IDG.HOME_DIRECTORY_VIRTUAL_SERVER FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"DATE_TIME_FORMAT_MASK= COALESCE(DATE_TIME_FORMAT_MASK, (SELECT IDG.DATE_TIME_FORMAT_MASK FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"TIMEZONE_ID= COALESCE(TIMEZONE_ID, (SELECT IDG.TIMEZONE_ID FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"LANGUAGE_CODE= COALESCE(LANGUAGE_CODE, (SELECT IDG.LANGUAGE_CODE FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"EMAIL= COALESCE(EMAIL, (SELECT IDG.EMAIL FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? )), " +
					"TOKEN=COALESCE(TOKEN, (SELECT IDG.TOKEN FROM IDG_USERS IDG WHERE IDG.PRINCIPAL_ID = ? ))  " +
					"WHERE PRINCIPAL_ID = ?  ");

				// Parameters 1 through 12 bind the secondary id, one for each COALESCE subquery,
				// and parameter 13 selects the primary row. Only columns that are NULL on the
				// primary take the secondary's value: a NULL primary EMAIL receives the
				// secondary's email, while a non-null one is kept. If the first step renamed the
				// row, the secondary id has no row left, every subquery yields NULL and nothing
				// changes.
				l_stmt.setInt(1, p_secondaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.setInt(3, p_secondaryPrincipalId);
				l_stmt.setInt(4, p_secondaryPrincipalId);
				l_stmt.setInt(5, p_secondaryPrincipalId);
				l_stmt.setInt(6, p_secondaryPrincipalId);
				l_stmt.setInt(7, p_secondaryPrincipalId);
				l_stmt.setInt(8, p_secondaryPrincipalId);
				l_stmt.setInt(9, p_secondaryPrincipalId);
				l_stmt.setInt(10, p_secondaryPrincipalId);
				l_stmt.setInt(11, p_secondaryPrincipalId);
				l_stmt.setInt(12, p_secondaryPrincipalId);
				l_stmt.setInt(13, p_primaryPrincipalId);
				l_stmt.executeUpdate();
				l_stmt.close();



				//remove the secondary IDG entry and its principal lookup, then point its aliases at the primary
				l_stmt = p_dbcon.prepareStatement("DELETE FROM IDG_USERS WHERE PRINCIPAL_ID = ?  ");
				// This must follow the COALESCE update. In the reverse order the secondary's
				// values would be gone before they could fill the primary's gaps.
				l_stmt.setInt(1, p_secondaryPrincipalId);
				l_stmt.executeUpdate();
				l_stmt.close();


				l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PRINCIPAL_LOOKUPS " + " WHERE INTERNAL_PRINCIPAL_ID = ? ");
				l_stmt.setInt(1, p_secondaryPrincipalId);
				l_stmt.executeUpdate();
				l_stmt.close();

				l_stmt = p_dbcon.prepareStatement("UPDATE XY_PRINCIPAL_LOOKUP_ALIASES SET INTERNAL_PRINCIPAL_ID = ?" + " WHERE INTERNAL_PRINCIPAL_ID = ? ");
				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Merges template ACL rows in XY_ACL_CFG, one row per DIR_CFG_ID and principal, using three
	 * statements sent as one SQL string. First it raises the primary's flags where the secondary
	 * also has a row. Then it copies the secondary's rows for directories the primary lacks, and
	 * finally it deletes every secondary row.
	 */
	public void changeTemplateACLPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				// Each flag becomes 'Y' if the secondary's matching row has 'Y', and otherwise
				// keeps the primary's own value, which amounts to an OR of the two. Example: a
				// primary READ_FLAG 'N' with a secondary 'Y' becomes 'Y'; a primary WRITE_FLAG 'Y'
				// with a secondary 'N' stays 'Y'; a NULL secondary flag leaves the primary's
				// value. The EXISTS clause limits the update to directories where both principals
				// have a row, so each subquery finds its row.
				String l_sql = " UPDATE XY_ACL_CFG " +
											 "   SET READ_FLAG =  (SELECT CASE XAC2.READ_FLAG WHEN 'Y' THEN 'Y' ELSE XY_ACL_CFG.READ_FLAG END " +
											 "  FROM XY_ACL_CFG XAC2 " +
											 "  WHERE XAC2.DIR_CFG_ID = XY_ACL_CFG.DIR_CFG_ID " +
											 "  AND XAC2.PRINCIPAL_ID = ?)," +

											 "  WRITE_FLAG =  (SELECT CASE XAC2.WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE XY_ACL_CFG.WRITE_FLAG END " +
											 "  FROM XY_ACL_CFG XAC2 " +
											 "  WHERE XAC2.DIR_CFG_ID = XY_ACL_CFG.DIR_CFG_ID " +
											 "  AND XAC2.PRINCIPAL_ID = ?)," +

											 "  DELETE_FLAG =  (SELECT CASE XAC2.DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE XY_ACL_CFG.DELETE_FLAG END " +
											 "  FROM XY_ACL_CFG XAC2 " +
											 "  WHERE XAC2.DIR_CFG_ID = XY_ACL_CFG.DIR_CFG_ID " +
											 "  AND XAC2.PRINCIPAL_ID = ?)," +

											 "  PERMISSION_FLAG =  (SELECT CASE XAC2.PERMISSION_FLAG WHEN 'Y' THEN 'Y' ELSE XY_ACL_CFG.PERMISSION_FLAG END " +
											 "  FROM XY_ACL_CFG XAC2 " +
											 "  WHERE XAC2.DIR_CFG_ID = XY_ACL_CFG.DIR_CFG_ID " +
											 "  AND XAC2.PRINCIPAL_ID = ?)," +

											 "  CHILD_INHERIT_READ =  (SELECT CASE XAC2.CHILD_INHERIT_READ WHEN 'Y' THEN 'Y' ELSE XY_ACL_CFG.CHILD_INHERIT_READ END " +
											 "  FROM XY_ACL_CFG XAC2 " +
											 "  WHERE XAC2.DIR_CFG_ID = XY_ACL_CFG.DIR_CFG_ID " +
											 "  AND XAC2.PRINCIPAL_ID = ?)," +

											 "  CHILD_INHERIT_WRITE =  (SELECT CASE XAC2.CHILD_INHERIT_WRITE WHEN 'Y' THEN 'Y' ELSE XY_ACL_CFG.CHILD_INHERIT_WRITE END " +
											 "  FROM XY_ACL_CFG XAC2 " +
											 "  WHERE XAC2.DIR_CFG_ID = XY_ACL_CFG.DIR_CFG_ID " +
											 "  AND XAC2.PRINCIPAL_ID = ?)," +

											 "  CHILD_INHERIT_DELETE =  (SELECT CASE XAC2.CHILD_INHERIT_DELETE WHEN 'Y' THEN 'Y' ELSE XY_ACL_CFG.CHILD_INHERIT_DELETE END " +
											 "  FROM XY_ACL_CFG XAC2 " +
											 "  WHERE XAC2.DIR_CFG_ID = XY_ACL_CFG.DIR_CFG_ID " +
											 "  AND XAC2.PRINCIPAL_ID = ?)," +

											 "  CHILD_INHERIT_PERMISSION =  (SELECT CASE XAC2.CHILD_INHERIT_PERMISSION WHEN 'Y' THEN 'Y' ELSE XY_ACL_CFG.CHILD_INHERIT_PERMISSION END " +
											 "  FROM XY_ACL_CFG XAC2 " +
											 "  WHERE XAC2.DIR_CFG_ID = XY_ACL_CFG.DIR_CFG_ID " +
											 "  AND XAC2.PRINCIPAL_ID = ?) " +

											 " WHERE PRINCIPAL_ID = ? " +
											 " AND EXISTS " +
											 "  (SELECT 1 FROM XY_ACL_CFG XAC3 " +
											 "   WHERE XAC3.DIR_CFG_ID = XY_ACL_CFG.DIR_CFG_ID " +
											 "    AND XAC3.PRINCIPAL_ID = ?) ; " +

											 "INSERT INTO XY_ACL_CFG (DIR_CFG_ID, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
											 " CHILD_INHERIT_READ, CHILD_INHERIT_WRITE, CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION) " +
											 " SELECT DIR_CFG_ID, CAST(? AS INTEGER), READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
											 "  CHILD_INHERIT_READ, CHILD_INHERIT_WRITE, CHILD_INHERIT_DELETE, CHILD_INHERIT_PERMISSION " +
											 " FROM XY_ACL_CFG XAC2 " +
											 " WHERE PRINCIPAL_ID = ? " +
											 "  AND NOT EXISTS " +
											 "  (SELECT 1 FROM XY_ACL_CFG XAC3 " +
											 "   WHERE XAC3.PRINCIPAL_ID = ? " +
											 " AND XAC3.DIR_CFG_ID = XAC2.DIR_CFG_ID); " +

											 " DELETE FROM XY_ACL_CFG WHERE PRINCIPAL_ID = ?; ";


				// Placeholders bind in text order. 1-8 are the secondary for the flag subqueries,
				// 9 the primary for the rows updated and 10 the secondary for EXISTS. 11 is the
				// primary as the PRINCIPAL_ID of inserted copies, 12 the secondary as their
				// source, 13 the primary for NOT EXISTS and 14 the secondary for the DELETE.
				// Adding a flag column shifts every later index.
				l_stmt = p_dbcon.prepareStatement(l_sql);
				l_stmt.setInt(1,p_secondaryPrincipalId);
				l_stmt.setInt(2,p_secondaryPrincipalId);
				l_stmt.setInt(3,p_secondaryPrincipalId);
				l_stmt.setInt(4,p_secondaryPrincipalId);
				l_stmt.setInt(5,p_secondaryPrincipalId);
				l_stmt.setInt(6,p_secondaryPrincipalId);
				l_stmt.setInt(7,p_secondaryPrincipalId);
				l_stmt.setInt(8,p_secondaryPrincipalId);
				l_stmt.setInt(9,p_primaryPrincipalId);
				l_stmt.setInt(10,p_secondaryPrincipalId);

				// The primary id sits in the INSERT's SELECT list through CAST(? AS INTEGER),
				// which gives that parameter an explicit type there.
				l_stmt.setInt(11,p_primaryPrincipalId);
				l_stmt.setInt(12,p_secondaryPrincipalId);
				l_stmt.setInt(13,p_primaryPrincipalId);
				l_stmt.setInt(14,p_secondaryPrincipalId);

				// The DELETE is last in the string; placed earlier, the update and insert would
				// find no secondary rows to read.
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Moves ownership of private groups only; group membership is moved separately by
	 * changeGroupMemberPrincipalId.
	 */
	public void changePrivateGroupOwnerPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement("UPDATE XY_PRIVATE_GROUPS SET OWNER_PRINCIPAL_ID = ?" + " WHERE OWNER_PRINCIPAL_ID = ? ");
				l_stmt.setInt(1, p_primaryPrincipalId);
				l_stmt.setInt(2, p_secondaryPrincipalId);
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Runs the same three-step merge as changeTemplateACLPrincipalId on XYF_ENTRY_ACLS, keyed by
	 * FILE_ID. Each step is also limited to p_greater < FILE_ID < p_less, so secondary rows
	 * outside the range are neither merged nor deleted.
	 */
	public void changeEntryACLPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, int p_less, int p_greater, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				// The range sits on the update's outer WHERE. The flag subqueries match on
				// FILE_ID, which already confines them to the file of the row being updated.
				String l_sql = " UPDATE XYF_ENTRY_ACLS " +
											 "   SET READ_FLAG =  (SELECT CASE XEA2.READ_FLAG WHEN 'Y' THEN 'Y' ELSE XYF_ENTRY_ACLS.READ_FLAG END " +
											 "  FROM XYF_ENTRY_ACLS XEA2 " +
											 "  WHERE XEA2.FILE_ID = XYF_ENTRY_ACLS.FILE_ID " +
											 "  AND XEA2.PRINCIPAL_ID = ?)," +

											 "  WRITE_FLAG =  (SELECT CASE XEA2.WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE XYF_ENTRY_ACLS.WRITE_FLAG END " +
											 "  FROM XYF_ENTRY_ACLS XEA2 " +
											 "  WHERE XEA2.FILE_ID = XYF_ENTRY_ACLS.FILE_ID " +
											 "  AND XEA2.PRINCIPAL_ID = ?)," +

											 "  DELETE_FLAG =  (SELECT CASE XEA2.DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE XYF_ENTRY_ACLS.DELETE_FLAG END " +
											 "  FROM XYF_ENTRY_ACLS XEA2 " +
											 "  WHERE XEA2.FILE_ID = XYF_ENTRY_ACLS.FILE_ID " +
											 "  AND XEA2.PRINCIPAL_ID = ?)," +

											 "  PERMISSION_FLAG =  (SELECT CASE XEA2.PERMISSION_FLAG WHEN 'Y' THEN 'Y' ELSE XYF_ENTRY_ACLS.PERMISSION_FLAG END " +
											 "  FROM XYF_ENTRY_ACLS XEA2 " +
											 "  WHERE XEA2.FILE_ID = XYF_ENTRY_ACLS.FILE_ID " +
											 "  AND XEA2.PRINCIPAL_ID = ?)," +

											 "  CHILD_INHERIT_READ_FLAG =  (SELECT CASE XEA2.CHILD_INHERIT_READ_FLAG WHEN 'Y' THEN 'Y' ELSE XYF_ENTRY_ACLS.CHILD_INHERIT_READ_FLAG END " +
											 "  FROM XYF_ENTRY_ACLS XEA2 " +
											 "  WHERE XEA2.FILE_ID = XYF_ENTRY_ACLS.FILE_ID " +
											 "  AND XEA2.PRINCIPAL_ID = ?)," +

											 "  CHILD_INHERIT_WRITE_FLAG =  (SELECT CASE XEA2.CHILD_INHERIT_WRITE_FLAG WHEN 'Y' THEN 'Y' ELSE XYF_ENTRY_ACLS.CHILD_INHERIT_WRITE_FLAG END " +
											 "  FROM XYF_ENTRY_ACLS XEA2 " +
											 "  WHERE XEA2.FILE_ID = XYF_ENTRY_ACLS.FILE_ID " +
											 "  AND XEA2.PRINCIPAL_ID = ?)," +

											 "  CHILD_INHERIT_DELETE_FLAG =  (SELECT CASE XEA2.CHILD_INHERIT_DELETE_FLAG WHEN 'Y' THEN 'Y' ELSE XYF_ENTRY_ACLS.CHILD_INHERIT_DELETE_FLAG END " +
											 "  FROM XYF_ENTRY_ACLS XEA2 " +
											 "  WHERE XEA2.FILE_ID = XYF_ENTRY_ACLS.FILE_ID " +
											 "  AND XEA2.PRINCIPAL_ID = ?)," +

											 "  CHILD_INHERIT_PERMISSION_FLAG =  (SELECT CASE XEA2.CHILD_INHERIT_PERMISSION_FLAG WHEN 'Y' THEN 'Y' ELSE XYF_ENTRY_ACLS.CHILD_INHERIT_PERMISSION_FLAG END " +
											 "  FROM XYF_ENTRY_ACLS XEA2 " +
											 "  WHERE XEA2.FILE_ID = XYF_ENTRY_ACLS.FILE_ID " +
											 "  AND XEA2.PRINCIPAL_ID = ?) " +

											 " WHERE PRINCIPAL_ID = ? " +
											 " AND EXISTS " +
											 "  (SELECT 1 FROM XYF_ENTRY_ACLS XEA3 " +
											 "   WHERE XEA3.FILE_ID = XYF_ENTRY_ACLS.FILE_ID " +
											 "    AND XEA3.PRINCIPAL_ID = ?) " +
											 " AND FILE_ID < ? AND FILE_ID > ? " +
											 " ;" +
											 "INSERT INTO XYF_ENTRY_ACLS (FILE_ID, PRINCIPAL_ID, READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
											 " CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG) " +
											 " SELECT FILE_ID, CAST(? AS INTEGER), READ_FLAG, WRITE_FLAG, DELETE_FLAG, PERMISSION_FLAG, " +
											 "  CHILD_INHERIT_READ_FLAG, CHILD_INHERIT_WRITE_FLAG, CHILD_INHERIT_DELETE_FLAG, CHILD_INHERIT_PERMISSION_FLAG " +
											 " FROM XYF_ENTRY_ACLS XEA2 " +
											 " WHERE XEA2.PRINCIPAL_ID = ? " +
											 "  AND NOT EXISTS " +
											 "  (SELECT 1 FROM XYF_ENTRY_ACLS XEA3 " +
											 "   WHERE XEA3.PRINCIPAL_ID = ? " +
											 " AND XEA3.FILE_ID = XEA2.FILE_ID) " +
											 " AND XEA2.FILE_ID < ? AND XEA2.FILE_ID > ?; " +

											 " DELETE FROM XYF_ENTRY_ACLS WHERE PRINCIPAL_ID = ? " +
											 " AND FILE_ID < ? AND FILE_ID > ? ; ";


				// Bindings: 1-8 secondary for the flags, 9 primary, 10 secondary for EXISTS, then
				// 11-12 as the update's range. Next come 13 primary for the cast, 14 secondary, 15
				// primary for NOT EXISTS and 16-17 as the insert's range. Last are 18 secondary
				// and 19-20 as the delete's range. p_less always precedes p_greater because each
				// range clause is written with "<" first.
				l_stmt = p_dbcon.prepareStatement(l_sql);
				l_stmt.setInt(1,p_secondaryPrincipalId);
				l_stmt.setInt(2,p_secondaryPrincipalId);
				l_stmt.setInt(3,p_secondaryPrincipalId);
				l_stmt.setInt(4,p_secondaryPrincipalId);
				l_stmt.setInt(5,p_secondaryPrincipalId);
				l_stmt.setInt(6,p_secondaryPrincipalId);
				l_stmt.setInt(7,p_secondaryPrincipalId);
				l_stmt.setInt(8,p_secondaryPrincipalId);
				l_stmt.setInt(9,p_primaryPrincipalId);
				l_stmt.setInt(10,p_secondaryPrincipalId);

				l_stmt.setInt(11,p_less);
				l_stmt.setInt(12,p_greater);

				l_stmt.setInt(13,p_primaryPrincipalId);
				l_stmt.setInt(14,p_secondaryPrincipalId);

				l_stmt.setInt(15,p_primaryPrincipalId);
				l_stmt.setInt(16,p_less);
				l_stmt.setInt(17,p_greater);

				l_stmt.setInt(18,p_secondaryPrincipalId);
				l_stmt.setInt(19,p_less);
				l_stmt.setInt(20,p_greater);

				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Gives the primary every role the secondary holds, skipping roles the primary already has,
	 * then removes all of the secondary's role rows. Example: if the secondary is in roles 3 and 5
	 * and the primary in 5, only (3, primary) is inserted and both secondary rows are deleted.
	 */
	public void changeRoleMemeberPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				String l_sql = "INSERT INTO XY_ROLE_PRINCIPALS (ROLE_ID, PRINCIPAL_ID) " +
											 " SELECT ROLE_ID, ? " +
											 " FROM XY_ROLE_PRINCIPALS XYR " +
											 " WHERE PRINCIPAL_ID = ? " +
											 "  AND NOT EXISTS " +
											 "  (SELECT 1 FROM XY_ROLE_PRINCIPALS XYR1 " +
											 "   WHERE XYR1.PRINCIPAL_ID = ? " +
											 " AND XYR.ROLE_ID = XYR1.ROLE_ID); " +

											 " DELETE FROM XY_ROLE_PRINCIPALS WHERE PRINCIPAL_ID = ?; ";


				l_stmt = p_dbcon.prepareStatement(l_sql);
				// Bindings: 1 is the primary as the inserted value, 2 the secondary as the source,
				// 3 the primary for NOT EXISTS and 4 the secondary for the delete.
				l_stmt.setInt(1,p_primaryPrincipalId);
				l_stmt.setInt(2,p_secondaryPrincipalId);
				l_stmt.setInt(3,p_primaryPrincipalId);
				l_stmt.setInt(4,p_secondaryPrincipalId);
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}

	/**
	 * Performs the same insert-then-delete on IDG_GROUP_MEMBERS for the member side. CREATED_BY
	 * and CREATION_DATE are copied from the secondary's membership rather than set anew. Rows
	 * where the secondary is itself the group are untouched.
	 */
	public void changeGroupMemberPrincipalId(int p_primaryPrincipalId, int p_secondaryPrincipalId, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {
				String l_sql = "INSERT INTO IDG_GROUP_MEMBERS (GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID, CREATED_BY, CREATION_DATE ) " +
											 " SELECT GROUP_PRINCIPAL_ID, ?, CREATED_BY, CREATION_DATE " +
											 " FROM IDG_GROUP_MEMBERS IDG " +
											 " WHERE MEMBER_PRINCIPAL_ID = ? " +
											 "  AND NOT EXISTS " +
											 "  (SELECT 1 FROM IDG_GROUP_MEMBERS IDG1 " +
											 "   WHERE IDG1.MEMBER_PRINCIPAL_ID = ? " +
											 " AND IDG.GROUP_PRINCIPAL_ID = IDG1.GROUP_PRINCIPAL_ID); " +

											 " DELETE FROM IDG_GROUP_MEMBERS WHERE MEMBER_PRINCIPAL_ID = ?; ";


				l_stmt = p_dbcon.prepareStatement(l_sql);
				l_stmt.setInt(1,p_primaryPrincipalId);
				l_stmt.setInt(2,p_secondaryPrincipalId);
				l_stmt.setInt(3,p_primaryPrincipalId);
				l_stmt.setInt(4,p_secondaryPrincipalId);
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Copies the IDG_USERS row of the id passed as p_primaryPrincipalId into a new row whose
	 * PRINCIPAL_ID is p_secondaryPrincipalId. Every other column, including CREATION_DATE and
	 * LAST_UPDATE_DATE, is copied unchanged. If the source id has no row, nothing is inserted.
	 */
	public void insertIDGUsers(int p_primaryPrincipalId, int p_secondaryPrincipalId, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try {

				l_stmt = p_dbcon.prepareStatement("INSERT INTO IDG_USERS (PRINCIPAL_ID, USERNAME, USER_SERVER, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, " +
																					"USER_AUTHENTICATION_TYPE, USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER, " +
																					"DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE, EMAIL, TOKEN) " +
																					"SELECT ?, USERNAME, USER_SERVER, CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, " +
																					"USER_AUTHENTICATION_TYPE, USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER, " +
																					"DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE, EMAIL, TOKEN " +
																					"FROM IDG_USERS WHERE PRINCIPAL_ID = ?");

				// Parameter 1 fills the PRINCIPAL_ID of the copy, and parameter 2 selects the row
				// being copied.
				l_stmt.setInt(1, p_secondaryPrincipalId);
				l_stmt.setInt(2, p_primaryPrincipalId);
				l_stmt.executeUpdate();

			}
			finally {
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("MergeUsersSql:303", l_sqe);
		}
	}


	/**
	 * Reads MATCH_VALUE for one principal with FOR UPDATE. The matched row stays locked by this
	 * connection's transaction until that transaction ends, so a later updateUserMatchDataValue on
	 * the same connection writes a value no other transaction changed in between. As in
	 * getFileIdRange, the open statement and result set go to the wrapper.
	 */
	public JDBCResultSetWrapper getOriginalMatchValueForUpdate(String p_principalID, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try {
			l_stmt = p_dbcon.prepareStatement(getMatchValueSQL());
			((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_principalID);
			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

		}
		catch (SQLException l_sqe) {

			try {
				if (l_rset != null)
					l_rset.close();
				if (l_stmt != null)
					l_stmt.close();
			}
			catch (SQLException l_sqe2) {
			}
			throw new InternalException("MergeUsersSql:669", l_sqe);
		}
	}


	/**
	 * Overwrites MATCH_VALUE on every row with the given principal ID. If no row matches, nothing
	 * changes and no error is raised.
	 */
	public void updateUserMatchDataValue(String p_principalID, String p_newValue, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try{

				String l_sql =  " UPDATE XY_USER_MATCH_INFO "
					+" SET MATCH_VALUE = ? "
					+" WHERE PRINCIPAL_ID = ? ";

				l_stmt = p_dbcon.prepareStatement(l_sql);
				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_newValue);
				((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_principalID);
				l_stmt.executeUpdate();

			}
			finally{
			if ( l_stmt != null )
				l_stmt.close();
			}
		}
		catch ( SQLException l_sqe ) {
			throw new InternalException("MergeUsersSql:693", l_sqe);
		}
	}




	/**
	* @param p_internalPrincipalID must be the internal principal ID
	*/
	public void nullOutLiveIDGUserAttrs(int p_internalPrincipalID, JDBCConnection p_dbcon) throws InternalException {

		PreparedStatement l_stmt = null;

		try {
			try{

				// Clears only these five identity columns and keeps the row itself; home
				// directory, formats, timezone, language, email and token are left as they were.
				String l_sql =  " UPDATE IDG_USERS "
					+" SET"
					+" USERNAME = NULL, "
					+" USER_SERVER = NULL, "
					+" USER_AUTHENTICATION_TYPE = NULL, "
					+" USER_AUTHENTICATOR = NULL, "
					+" DISPLAY_NAME = NULL "
					+" WHERE PRINCIPAL_ID = ? ";

				l_stmt = p_dbcon.prepareStatement(l_sql);
				l_stmt.setInt(1, p_internalPrincipalID);
				l_stmt.executeUpdate();

			}
			finally{
			if ( l_stmt != null )
				l_stmt.close();
			}
		}
		catch ( SQLException l_sqe ) {
			throw new InternalException("MergeUsersSql:693", l_sqe);
		}

	}


	/**
	 * Supplies the query that getOriginalMatchValueForUpdate runs. It is protected, so a subclass
	 * can return different text, which must keep exactly one placeholder: the principal ID, bound
	 * as parameter 1.
	 */
	protected String getMatchValueSQL() {
		return "SELECT MATCH_VALUE FROM XY_USER_MATCH_INFO WHERE PRINCIPAL_ID = ? FOR UPDATE ";
	}



}
