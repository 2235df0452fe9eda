/*
 * Holds the SQL for user rows and the tables tied to them: creating or taking over a user row,
 * setting single user columns, reading users by ID or by pattern, keeping address-book contacts,
 * renaming principal lookups, and deleting a user with everything that points at it. Each database
 * method runs its statements on the caller's JDBCConnection. Read methods hand the open statement
 * and result set to a JDBCResultSetWrapper, while write methods close their statements before
 * returning. SQLExceptions are wrapped in InternalException with a code string, and no commit is
 * issued here, so row locks taken by lockDBRow or by create's provisioning path last until the
 * caller ends the transaction. The SQL-building helpers are protected, so a subclass can replace
 * paging, escaping and the create/provision statements.
 */
package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.storageServer.tables.IDG_USERS;
import com.bridelin.storageServer.tables.XY_VIRTUAL_SERVERS;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class UserBaseSql
{
	static { ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/sql/UserBaseSql.java#65 $"); }

    /**
     * Inserts a new user row keyed by p_internalPrincipalID; if that row already exists, it takes
     * the row over instead (conditional provisioning), but only when the row passes the lock query
     * in getLockForUpdateAsCreateIfAllowedSQL. Any other existing row raises
     * DuplicatePrincipalException. On the takeover path every column is overwritten except the
     * home directory, which is written only while it is still NULL.
     */
    public void create (JDBCConnection p_dbcon, String p_principalID, int p_internalPrincipalID, String p_UID,
				    int p_userServer, byte[] p_authenticator,
				    String p_displayName, int p_homeDirectoryVirtualServer, String p_homeDirectory,
				    String p_authenticationType, int p_dateTimeFormatMask, String p_timezoneCode,
				    String p_languageCode, String p_emailAddress, Timestamp p_rightNow, int p_creatingUserPrincipalID,
				    String p_token)
	throws DuplicatePrincipalException,InternalException
    {
	// All three handles start null so the finally block below can close whichever ones are still
	// open, whichever step failed.
	PreparedStatement l_stmt=null;
	ResultSet l_rset=null;
	PreparedStatement l_updateStmt=null;
	try
	{
	    try
	    {
		// try to create it first
		l_stmt=p_dbcon.prepareStatement (getCreateNewSQL());
		// Bind order must match getCreateNewSQL: markers 1 to 16 are the column values in
		// column-list order, and marker 17 is the principal ID in the NOT EXISTS subquery.
		l_stmt.setInt (1, p_internalPrincipalID);
		l_stmt.setString (2, p_UID);
		l_stmt.setInt (3, p_userServer);
		l_stmt.setBytes (4, p_authenticator);

		// needed for multibyte chars
		((JDBCPreparedStatement) l_stmt).setUTF8String (5, p_displayName);
		((JDBCPreparedStatement) l_stmt).setUTF8String (6, p_homeDirectory);
		l_stmt.setInt (7, p_homeDirectoryVirtualServer);
		l_stmt.setString (8, p_authenticationType);

		l_stmt.setInt (9, p_dateTimeFormatMask);
		l_stmt.setString (10, p_timezoneCode);
		l_stmt.setString (11, p_languageCode);
		l_stmt.setString (12, p_emailAddress);
		// The same p_rightNow fills CREATION_DATE (13) and LAST_UPDATE_DATE (15), so a new row
		// starts with equal creation and update times.
		l_stmt.setTimestamp (13, p_rightNow);

		l_stmt.setInt (14, p_creatingUserPrincipalID);
		l_stmt.setTimestamp (15, p_rightNow);
		l_stmt.setString (16, p_token);

		// and... the sub query
		l_stmt.setInt (17, p_internalPrincipalID);

		// The INSERT ... SELECT ... WHERE NOT EXISTS form makes the count 1 when the row was
		// inserted and 0 when a row with this principal ID already existed, because the SELECT
		// then yields no rows.
		int l_count=l_stmt.executeUpdate();
		// Closed and nulled before reuse so the finally block does not close this statement a
		// second time.
		l_stmt.close();
		l_stmt=null;	

		// We will update the data on conditional provisioning now
		if (l_count != 1)
		{
		    // Lock the DB Row first, if this throws an exception, abort, abort!
		    l_stmt=p_dbcon.prepareStatement (getLockForUpdateAsCreateIfAllowedSQL ());
		    // Marker 1 selects the existing row and marker 2 is the external principal ID that a
		    // qualifying alias must differ from.
		    l_stmt.setInt (1, p_internalPrincipalID);
		    
		    // to prevent a duplicate principal ID, the alias must have a different principal ID
		    ((JDBCPreparedStatement) l_stmt).setUTF8String (2, p_principalID);
		    l_rset=l_stmt.executeQuery();
		    // No row means the existing user already has a USERNAME or has no alias under a
		    // different principal ID, so it is a real duplicate. DuplicatePrincipalException is
		    // not an SQLException, so the outer catch lets it pass unchanged after the finally
		    // block closes the result set and statement.
		    if (!l_rset.next())
		    {
			// cannot create duplicate user!
			throw new DuplicatePrincipalException (p_principalID, "Duplicate user cannot be created");
		    }

		    // ok, the row WAS locked and this IS allowed, conditional provisioning
		    l_updateStmt=p_dbcon.prepareStatement (getUpdateAsCreateSQL ());
		    // Markers 1 to 13 follow the SET list of getUpdateAsCreateSQL and marker 14 is the
		    // WHERE key. The home directory is left out here on purpose and handled by the next
		    // statement.
		    l_updateStmt.setString (1, p_UID);
		    l_updateStmt.setInt (2, p_userServer);
		    l_updateStmt.setBytes (3, p_authenticator);    
		    ((JDBCPreparedStatement) l_updateStmt).setUTF8String (4, p_displayName);
		    l_updateStmt.setString (5, p_authenticationType);
		    l_updateStmt.setInt (6, p_dateTimeFormatMask);
		    l_updateStmt.setString (7, p_timezoneCode);
		    l_updateStmt.setString (8, p_languageCode);
		    l_updateStmt.setString (9, p_emailAddress);
		    l_updateStmt.setTimestamp (10, p_rightNow);
		    l_updateStmt.setInt (11, p_creatingUserPrincipalID);
		    l_updateStmt.setTimestamp (12, p_rightNow);
		    l_updateStmt.setString  (13, p_token);
		    l_updateStmt.setInt (14, p_internalPrincipalID);
		    l_updateStmt.executeUpdate();
		    l_updateStmt.close();
		    l_updateStmt=null;

		    // Now update the home dir, the stmt only update the row if the dir is NULL
		    l_updateStmt=p_dbcon.prepareStatement (getUpdateAsCreateHomeDirIfAllowedSQL());
		    ((JDBCPreparedStatement) l_updateStmt).setUTF8String (1, p_homeDirectory);
		    // Because the statement requires HOME_DIRECTORY IS NULL, a home directory already
		    // present before provisioning is kept. For example, if the row already holds a home
		    // directory, this update matches 0 rows and changes nothing.
		    l_updateStmt.setInt (2, p_homeDirectoryVirtualServer);
		    l_updateStmt.setInt (3, p_internalPrincipalID);
		    l_updateStmt.executeUpdate();
		    l_updateStmt.close();
		    l_updateStmt=null;

		    // The result set stays open until both updates are done. The FOR UPDATE row lock
		    // itself lasts until the caller's transaction ends, not until this close.
		    l_rset.close();
		    l_rset=null;
		}
	    }
	    finally
	    {
		// Closes in reverse order of opening. On the success path everything is already null, so
		// only resources left open by an exception are closed here.
		if (l_rset!=null)
		    l_rset.close();
		if (l_updateStmt!=null)
		    l_updateStmt.close();
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException e)
	{
	    // Every SQL failure in any step, including the lock query, leaves as InternalException.
	    // Only the duplicate case leaves as DuplicatePrincipalException.
	    throw new InternalException ("UserBaseSql:93", e);
	}
    }

    /**
     * Returns one GROUP_PRINCIPAL_ID row for each group that lists p_principalID directly as a
     * member. Groups reached through other groups are not followed.
     */
    public JDBCResultSetWrapper getGroupMembership (JDBCConnection p_dbcon, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	ResultSet l_rset=null;
	try
	{
	    l_stmt=p_dbcon.prepareStatement ("SELECT GROUP_PRINCIPAL_ID FROM IDG_GROUP_MEMBERS WHERE MEMBER_PRINCIPAL_ID = ? ");
	    l_stmt.setInt (1, p_principalID);
	    l_rset=l_stmt.executeQuery();
	    // On success, the statement and result set stay open and ownership passes to the wrapper.
	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    // Close errors are swallowed so the SQLException that is reported is the query failure,
	    // not a cleanup failure.
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:126", l_sqe);
	}
    }

    /**
     * Returns a single-row, single-column count of users on virtual server p_vsID whose EMAIL
     * equals p_email. A count of 0 means the address is not in use on that server.
     */
    public JDBCResultSetWrapper validateEmailUnique (JDBCConnection p_dbcon, String p_email, int p_vsID)
    throws InternalException
    {
	PreparedStatement l_stmt=null;
	ResultSet l_rset=null;
	try
	{
	    // The fragment from getVarcharStmtParam takes the place of the first bind marker, which is
	    // why marker 1 is the email and marker 2 is the server ID.
	    l_stmt=p_dbcon.prepareStatement ("SELECT COUNT(EMAIL) FROM IDG_USERS WHERE EMAIL = "+p_dbcon.getVarcharStmtParam (IDG_USERS.EMAIL)+" AND USER_SERVER = ? ");
	    l_stmt.setString (1, p_email);
	    l_stmt.setInt (2, p_vsID);
	    l_rset=l_stmt.executeQuery();
	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:157", l_sqe);
	}
    }

    /**
     * Sets USER_AUTHENTICATOR and LAST_UPDATE_DATE for one principal, creating a bare row first if
     * none exists. The other single-column setters below follow the same pattern with a different
     * column.
     */
    public void setPassword (JDBCConnection p_dbcon, byte[] p_authenticator, Timestamp p_rightNow, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
	      // The first statement inserts a row holding only PRINCIPAL_ID when none exists, so the
	      // UPDATE always finds a row. Both statements share one marker numbering: markers 1 and 2
	      // belong to the insert and markers 3 to 5 to the update.
	      l_stmt = p_dbcon.prepareStatement ("INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET USER_AUTHENTICATOR = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ");
	      l_stmt.setInt (1, p_principalID);
	      l_stmt.setInt (2, p_principalID);
	      l_stmt.setBytes (3, p_authenticator);
	      l_stmt.setTimestamp (4, p_rightNow);
	      l_stmt.setInt (5, p_principalID);
	      // The row count is not checked, so a call for any principal ID either creates the row or
	      // updates it.
	      l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_se)
	{
	    throw new InternalException ("UserBaseSql:124", l_se);
	}
    }

    /**
     * Writes the USERNAME column, using the same insert-then-update pattern as setPassword.
     */
    public void setID (JDBCConnection p_dbcon, String p_id, Timestamp p_rightNow, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
	      l_stmt = p_dbcon.prepareStatement ("INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET USERNAME = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ");
	      l_stmt.setInt (1, p_principalID);
	      l_stmt.setInt (2, p_principalID);
	      l_stmt.setString (3, p_id);
	      l_stmt.setTimestamp (4, p_rightNow);
	      l_stmt.setInt (5, p_principalID);
	      l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_se)
	{
	    throw new InternalException ("UserBaseSql:223", l_se);
	}
    }

    /**
     * Writes DISPLAY_NAME through setUTF8String, using the same insert-then-update pattern as
     * setPassword.
     */
    public void setDisplayName (JDBCConnection p_dbcon, String p_displayName, Timestamp p_rightNow, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
	      l_stmt = p_dbcon.prepareStatement ("INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET DISPLAY_NAME = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ");
	      l_stmt.setInt (1, p_principalID);
	      l_stmt.setInt (2, p_principalID);
	      // needed for multibyte chars
	      ((JDBCPreparedStatement) l_stmt).setUTF8String (3, p_displayName);
	      l_stmt.setTimestamp (4, p_rightNow);
	      l_stmt.setInt (5, p_principalID);
	      l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_se)
	{
	    throw new InternalException ("UserBaseSql:219", l_se);
	}
    }

    /**
     * Overwrites HOME_DIRECTORY even when it is already set, unlike the NULL-only update in
     * create's provisioning path. The matching virtual server is set separately by
     * setHomeDirectoryVirtualServer.
     */
    public void setHomeDirectory (JDBCConnection p_dbcon, String p_homeDirectory, Timestamp p_rightNow, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
	      l_stmt = p_dbcon.prepareStatement ("INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET HOME_DIRECTORY = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ");
	      l_stmt.setInt (1, p_principalID);
	      l_stmt.setInt (2, p_principalID);
	      // needed for multibyte chars
	      ((JDBCPreparedStatement) l_stmt).setUTF8String (3, p_homeDirectory);
	      l_stmt.setTimestamp (4, p_rightNow);
	      l_stmt.setInt (5, p_principalID);
	      l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_se)
	{
	    throw new InternalException ("UserBaseSql:250", l_se);
	}
    }

    /**
     * Writes HOME_DIRECTORY_VIRTUAL_SERVER only. Callers that move a home directory need this call
     * as well as setHomeDirectory to keep the two columns in step.
     */
    public void setHomeDirectoryVirtualServer (JDBCConnection p_dbcon, int p_homeDirectoryVirtualServer, Timestamp p_rightNow, 
						   int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
	      l_stmt = p_dbcon.prepareStatement ("INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET HOME_DIRECTORY_VIRTUAL_SERVER = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ");
	      l_stmt.setInt (1, p_principalID);
	      l_stmt.setInt (2, p_principalID);
	      l_stmt.setInt (3, p_homeDirectoryVirtualServer);
	      l_stmt.setTimestamp (4, p_rightNow);
	      l_stmt.setInt (5, p_principalID);
	      l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_se)
	{
	    throw new InternalException ("UserBaseSql:283", l_se);
	}
    }

    /**
     * Stores the integer mask as given in DATE_TIME_FORMAT_MASK, with no range check here.
     */
    public void setDateTimeFormatMask (JDBCConnection p_dbcon, int p_mask, Timestamp p_rightNow, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
	      l_stmt = p_dbcon.prepareStatement ("INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET DATE_TIME_FORMAT_MASK = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ");
	      l_stmt.setInt (1, p_principalID);
	      l_stmt.setInt (2, p_principalID);
	      l_stmt.setInt (3, p_mask);
	      l_stmt.setTimestamp (4, p_rightNow);
	      l_stmt.setInt (5, p_principalID);
	      l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_se)
	{
	    throw new InternalException ("UserBaseSql:314", l_se);
	}
    }

    /**
     * The value is stored in the TIMEZONE_ID column, the same column the find queries read back.
     */
    public void setTimezoneCode (JDBCConnection p_dbcon, String p_timezoneCode, Timestamp p_rightNow, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
	      l_stmt = p_dbcon.prepareStatement ("INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET TIMEZONE_ID = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ");
	      l_stmt.setInt (1, p_principalID);
	      l_stmt.setInt (2, p_principalID);
	      l_stmt.setString (3, p_timezoneCode);
	      l_stmt.setTimestamp (4, p_rightNow);
	      l_stmt.setInt (5, p_principalID);
	      l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_se)
	{
	    throw new InternalException ("UserBaseSql:345", l_se);
	}
    }

    /**
     * Writes LANGUAGE_CODE, using the same insert-then-update pattern as setPassword.
     */
    public void setLanguageCode (JDBCConnection p_dbcon, String p_languageCode, Timestamp p_rightNow, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
	      l_stmt = p_dbcon.prepareStatement ("INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET LANGUAGE_CODE = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ");
	      l_stmt.setInt (1, p_principalID);
	      l_stmt.setInt (2, p_principalID);
	      l_stmt.setString (3, p_languageCode);
	      l_stmt.setTimestamp (4, p_rightNow);
	      l_stmt.setInt (5, p_principalID);
	      l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_se)
	{
	    throw new InternalException ("UserBaseSql:376", l_se);
	}
    }

    /**
     * Stores the address with no uniqueness check. validateEmailUnique is the separate query for
     * that.
     */
    public void setEmailAddress (JDBCConnection p_dbcon, String p_emailAddress, Timestamp p_rightNow, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
	      l_stmt = p_dbcon.prepareStatement ("INSERT INTO IDG_USERS (PRINCIPAL_ID) SELECT ? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT -1 FROM IDG_USERS WHERE PRINCIPAL_ID = ?); UPDATE IDG_USERS SET EMAIL = ?, LAST_UPDATE_DATE = ? WHERE PRINCIPAL_ID = ?; ");
	      l_stmt.setInt (1, p_principalID);
	      l_stmt.setInt (2, p_principalID);
	      l_stmt.setString (3, p_emailAddress);
	      l_stmt.setTimestamp (4, p_rightNow);
	      l_stmt.setInt (5, p_principalID);
	      l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException l_se)
	{
	    throw new InternalException ("UserBaseSql:408", l_se);
	}
    }

    /**
     * Returns the user's columns together with its indexed properties in one row: 14 IDG_USERS
     * columns, then 25 XY_INDEXED_PROPERTIES columns (five each of STRING, LONG, TIMESTAMP,
     * DISPLAY and BIG_DECIMAL). The result has zero rows when the principal does not exist.
     */
    public JDBCResultSetWrapper populateFromDB (JDBCConnection p_dbcon, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt = null;
	ResultSet l_rset=null;
	try
	{
	    // The LEFT OUTER JOIN keeps the user row even when no property row with VERSION_NUMBER 1
	    // and PROPERTY_OWNER_TYPE 1 exists. In that case all 25 property columns come back NULL.
	    l_stmt=p_dbcon.prepareStatement ("SELECT IU.USERNAME, IU.USER_SERVER, IU.USER_AUTHENTICATOR, IU.USER_AUTHENTICATION_TYPE, IU.TOKEN, IU.CREATION_DATE, IU.LAST_UPDATE_DATE, IU.DATE_TIME_FORMAT_MASK, IU.DISPLAY_NAME, IU.HOME_DIRECTORY, IU.HOME_DIRECTORY_VIRTUAL_SERVER, IU.TIMEZONE_ID, IU.LANGUAGE_CODE, IU.EMAIL,  "+
					   " XIP.STRING1, XIP.STRING2, XIP.STRING3, XIP.STRING4, XIP.STRING5,  "+
					   " XIP.LONG1, XIP.LONG2, XIP.LONG3, XIP.LONG4, XIP.LONG5,  "+
					   " XIP.TIMESTAMP1, XIP.TIMESTAMP2, XIP.TIMESTAMP3,  "+
					   " XIP.TIMESTAMP4, XIP.TIMESTAMP5,  "+
					   " XIP.DISPLAY1, XIP.DISPLAY2, XIP.DISPLAY3,  "+
					   " XIP.DISPLAY4, XIP.DISPLAY5, XIP.BIG_DECIMAL1, XIP.BIG_DECIMAL2,  "+
					   "XIP.BIG_DECIMAL3, XIP.BIG_DECIMAL4, XIP.BIG_DECIMAL5"+
					   " FROM IDG_USERS IU "+

					   // note the left outer join
					   "      LEFT OUTER JOIN XY_INDEXED_PROPERTIES XIP "+
					   "      ON (IU.PRINCIPAL_ID = XIP.PROPERTY_OWNER_ID "+
					   "      AND XIP.VERSION_NUMBER = 1 "+
					   "      AND XIP.PROPERTY_OWNER_TYPE = 1)"+

					   "WHERE IU.PRINCIPAL_ID = ? ");
	    l_stmt.setInt (1, p_principalID);
	    l_rset=l_stmt.executeQuery();

	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:449", l_sqe);
	}
    }

    /**
     * Lists principals whose TOKEN is still set, meaning registerUser has not cleared it, and
     * whose CREATION_DATE is more than two days before the current GMT time.
     */
    public JDBCResultSetWrapper findUsersToPurge (JDBCConnection p_dbcon)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	ResultSet l_rset=null;
	try
	{
		l_stmt=p_dbcon.prepareStatement ("SELECT PRINCIPAL_ID FROM IDG_USERS WHERE TOKEN IS NOT NULL AND CREATION_DATE < ? ");

		// unregistered users older than two days
		Timestamp l_timeNow = ServletUtil.getGMT();
		// 2*24*60*60*1000 = 172,800,000 ms, which fits in an int, and is widened to long when
		// subtracted from getTime(). For example, a now of 1,000,000,000,000 ms gives a cutoff of
		// 999,827,200,000.
		Timestamp l_erroredTime = new Timestamp(l_timeNow.getTime() - 2 * 24 * 60 * 60 * 1000);
		l_stmt.setTimestamp(1, l_erroredTime);

	    l_rset=l_stmt.executeQuery();
	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:479", l_sqe);
	}
    }

    /**
     * Returns every PRINCIPAL_ID in IDG_USERS in no stated order.
     */
    public JDBCResultSetWrapper getUserPrincipalIDs (JDBCConnection p_dbcon)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	ResultSet l_rset=null;
	try
	{
	    l_stmt=p_dbcon.prepareStatement ("SELECT PRINCIPAL_ID FROM IDG_USERS");
	    l_rset=l_stmt.executeQuery();
	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:563", l_sqe);
	}
    }

    /**
     * Returns the address-book entries owned by p_principalID as entry principal ID and
     * ENTRY_TYPE, ascending by entry ID.
     */
    public JDBCResultSetWrapper getMyUsersList (JDBCConnection p_dbcon, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	ResultSet l_rset=null;
	try
	{
	    l_stmt=p_dbcon.prepareStatement ("SELECT ENTRY_PRINCIPAL_ID, ENTRY_TYPE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE PRINCIPAL_ID = ? ORDER BY ENTRY_PRINCIPAL_ID ");
	    l_stmt.setInt (1, p_principalID);
	    l_rset=l_stmt.executeQuery();
	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:588", l_sqe);
	}
    }

    /**
     * Adds p_principalID to the address book of p_userPrincipalID with entry type 'U'.
     * p_realPrincipalID is used only to label the DuplicatePrincipalException when the entry is
     * already there.
     */
    public void addContact (JDBCConnection p_dbcon, String p_realPrincipalID, int p_userPrincipalID, int p_principalID, int p_creatingUser, Timestamp p_rightNow)
	throws InternalException,DuplicatePrincipalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
		// only inserts if the entry is not already in the address book
		l_stmt=p_dbcon.prepareStatement ("INSERT INTO IDG_ADDRESS_BOOK_ENTRIES (PRINCIPAL_ID,  "+
						 "ENTRY_PRINCIPAL_ID, ENTRY_TYPE,  "+
						 "CREATED_BY, CREATION_DATE) SELECT ?, ?,'U',?,? FROM BRIDELIN_DUAL WHERE NOT EXISTS (SELECT 'X' FROM IDG_ADDRESS_BOOK_ENTRIES  WHERE PRINCIPAL_ID = ? AND ENTRY_PRINCIPAL_ID = ?)");

		// Markers 1 to 4 fill the inserted row, and markers 5 and 6 repeat the owner and entry IDs
		// for the NOT EXISTS check that blocks duplicates.
		l_stmt.setInt (1, p_userPrincipalID);
		l_stmt.setInt (2, p_principalID);
		l_stmt.setInt (3, p_creatingUser);
		l_stmt.setTimestamp (4, p_rightNow);
		l_stmt.setInt (5, p_userPrincipalID);
		l_stmt.setInt (6, p_principalID);

		// 0 rows means the NOT EXISTS check found the entry already present. The statement is
		// closed and nulled before throwing, so the finally block has nothing left to close.
		int l_rowCount=l_stmt.executeUpdate();
		l_stmt.close();
		l_stmt=null;
		if (l_rowCount == 0)
		{
		    throw new DuplicatePrincipalException (p_realPrincipalID, "UserBaseSql:537");
		}
	    }
	    finally
	    {
		if (l_stmt!=null)
		{
		    l_stmt.close();
		    l_stmt=null;
		}
	    }
	}
	catch (SQLException l_sqe)
	{
	    throw new InternalException ("UserBaseSql:548", l_sqe);
	}
    }

    /**
     * Deletes one address-book entry. A missing entry matches 0 rows and is not reported.
     */
    public void removeContact (JDBCConnection p_dbcon, int p_principalID, int p_contactPrincipalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
		l_stmt=p_dbcon.prepareStatement ("DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE PRINCIPAL_ID = ? AND ENTRY_PRINCIPAL_ID = ? ");

		l_stmt.setInt (1, p_principalID);
		l_stmt.setInt (2, p_contactPrincipalID);

		l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		{
		    l_stmt.close();
		    l_stmt=null;
		}
	    }
	}
	catch (SQLException l_sqe)
	{
	    throw new InternalException ("UserBaseSql574", l_sqe);
	}
    }

    /**
     * Renames every lookup and alias row for p_principalID to "_DELETED_" + a random value + "_" +
     * the old ID, so the old ID is free to be used again. For example, "user1" becomes
     * "_DELETED_<random>_user1" in both tables.
     */
    public void invalidateInternalLookup (JDBCConnection p_dbcon, String p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
		// move the old principal ID out of the way under a unique bogus name
		String l_newBogusPrincipalID="_DELETED_"+ServletUtil.getRandom()+"_"+p_principalID;

		// rename the entry in the lookup table
		l_stmt=p_dbcon.prepareStatement  ("UPDATE "+getLookupTableName (p_dbcon)+" SET PRINCIPAL_ID = ? "+
						  "WHERE PRINCIPAL_ID = ? ");
		((JDBCPreparedStatement) l_stmt).setUTF8String (1, l_newBogusPrincipalID);
		((JDBCPreparedStatement) l_stmt).setUTF8String (2, p_principalID);
		// The same bogus name goes into both tables, so lookup and alias rows renamed together
		// still match each other.
		l_stmt.executeUpdate();

		// Closed before l_stmt is reassigned; otherwise the first statement would never be closed,
		// because the finally block only sees the last one.
		l_stmt.close();

		// rename the entry in the alias table
		l_stmt=p_dbcon.prepareStatement  ("UPDATE "+getAliasTableName(p_dbcon)+" SET PRINCIPAL_ID = ? "+
						  "WHERE PRINCIPAL_ID = ? ");
		((JDBCPreparedStatement) l_stmt).setUTF8String (1, l_newBogusPrincipalID);
		((JDBCPreparedStatement) l_stmt).setUTF8String (2, p_principalID);
		l_stmt.executeUpdate();
	    }
	    finally
	    {
		if (l_stmt!=null)
		{
		    l_stmt.close();
		    l_stmt=null;
		}
	    }
	}
	catch (SQLException l_sqe)
	{
	    throw new InternalException ("UserBaseSql:602", l_sqe);
	}
    }

    /**
     * Points the lookup rows at p_newPrincipalID, then deletes the alias rows for
     * p_oldPrincipalID. Both statements match on the old ID, so the rename has to run before the
     * delete, since it needs the old ID still present in the lookup table.
     */
    public void removeInternalAliasAndSwapPrimary(JDBCConnection p_dbcon, String p_oldPrincipalID, String p_newPrincipalID) throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
		// update the lookup table to show the newPrincipalID instead of the p_oldPrincipalID
		l_stmt=p_dbcon.prepareStatement  ("UPDATE " + getLookupTableName(p_dbcon) + " SET PRINCIPAL_ID = ? " +
						  "WHERE PRINCIPAL_ID = ? ");
		((JDBCPreparedStatement) l_stmt).setUTF8String (1, p_newPrincipalID);
		((JDBCPreparedStatement) l_stmt).setUTF8String (2, p_oldPrincipalID);
		l_stmt.executeUpdate();

		l_stmt.close();

		// delete the p_oldPrincipalID from the alias table
		l_stmt=p_dbcon.prepareStatement("DELETE FROM " + getAliasTableName(p_dbcon) + " WHERE PRINCIPAL_ID = ? ");
		((JDBCPreparedStatement) l_stmt).setUTF8String (1, p_oldPrincipalID);
		l_stmt.executeUpdate();

	    }
	    finally
	    {
		if (l_stmt!=null)
		{
		    l_stmt.close();
		    l_stmt=null;
		}
	    }
	}
	catch (SQLException l_sqe)
	{
	    throw new InternalException ("UserBaseSql:602", l_sqe);
	}
    }

    /**
     * Marks a user as registered by clearing TOKEN, but only when p_token matches the stored
     * value. It returns false when the ID is unknown or the token does not match.
     */
    public boolean registerUser (JDBCConnection p_dbcon, int p_principalID, String p_token)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
		l_stmt=p_dbcon.prepareStatement ("UPDATE IDG_USERS SET TOKEN = NULL WHERE PRINCIPAL_ID = ? AND TOKEN = "+p_dbcon.getVarcharStmtParam (IDG_USERS.TOKEN));
		l_stmt.setInt (1, p_principalID);
		l_stmt.setString (2, p_token);
		int l_updated=l_stmt.executeUpdate();
		// More than one updated row means more than one row for this principal ID. That
		// InternalException is not an SQLException, so it leaves unchanged after the finally block
		// closes the statement.
		if (l_updated>1)
		    throw new InternalException ("UserBaseSql:711 Error registering user "+p_principalID+" multiple entried found.");
		return (l_updated==1);
	    }
	    finally
	    {
		if (l_stmt!=null)
		{
		    l_stmt.close();
		    l_stmt=null;
		}
	    }
	}
	catch (SQLException l_sqe)
	{
	    throw new InternalException ("UserBaseSql:624", l_sqe);
	}
    }


    /**
     * Removes the user and everything keyed to it in one multi-statement script: its user row, its
     * group memberships, the members of its private groups and those groups themselves,
     * address-book entries in both directions, and its owner-type-1 properties.
     */
    public void delete (JDBCConnection p_dbcon, int p_internalPrincipalID)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	try
	{
	    try
	    {
		// The delete from IDG_GROUP_MEMBERS by owned group must run before XY_PRIVATE_GROUPS is
		// emptied, because its subquery reads the group IDs from that table.
		l_stmt = p_dbcon.prepareStatement (
		    "DELETE FROM IDG_USERS WHERE PRINCIPAL_ID = ?; "+
		    "DELETE FROM IDG_GROUP_MEMBERS WHERE MEMBER_PRINCIPAL_ID = ?; "+
		    "DELETE FROM IDG_GROUP_MEMBERS "+
		    "WHERE GROUP_PRINCIPAL_ID IN (SELECT GROUP_PRINCIPAL_ID "+
		    "FROM XY_PRIVATE_GROUPS  WHERE OWNER_PRINCIPAL_ID = ? ); "+
		    "DELETE FROM XY_PRIVATE_GROUPS WHERE OWNER_PRINCIPAL_ID = ?; "+
		    "DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE PRINCIPAL_ID = ?; "+
		    "DELETE FROM IDG_ADDRESS_BOOK_ENTRIES WHERE ENTRY_PRINCIPAL_ID = ?; "+
		    "DELETE FROM XY_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 1 AND PROPERTY_OWNER_ID = ?; "+
		    "DELETE FROM XY_INDEXED_PROPERTIES WHERE PROPERTY_OWNER_TYPE = 1 AND PROPERTY_OWNER_ID = ?; "

		    );

		// All eight markers are the same ID, one for each statement's WHERE clause in script
		// order.
		l_stmt.setInt (1, p_internalPrincipalID);
		l_stmt.setInt (2, p_internalPrincipalID);
		l_stmt.setInt (3, p_internalPrincipalID);
		l_stmt.setInt (4, p_internalPrincipalID);
		l_stmt.setInt (5, p_internalPrincipalID);
		l_stmt.setInt (6, p_internalPrincipalID);
		l_stmt.setInt (7, p_internalPrincipalID);
		l_stmt.setInt (8, p_internalPrincipalID);
		// execute() runs the whole script. Row counts are not checked, so deleting an unknown ID
		// succeeds without error.
		l_stmt.execute();
	    }
	    finally
	    {
		if (l_stmt!=null)
		    l_stmt.close();
	    }
	}
	catch (SQLException e)
	{
	    throw new InternalException ("UserBaseSql:652", e);
	}
    }

    /**
     * Reads one user's columns by ID, without PRINCIPAL_ID and in a different column order from
     * populateFromDB, so callers must read by this method's own order.
     */
    public JDBCResultSetWrapper find (JDBCConnection p_dbcon, int p_principalID)
	throws InternalException
    {
	PreparedStatement l_stmt = null;
	ResultSet l_rset=null;
	try
	{
	    l_stmt=p_dbcon.prepareStatement ("SELECT USERNAME, USER_SERVER, USER_AUTHENTICATOR, "+
					     "DISPLAY_NAME, HOME_DIRECTORY, HOME_DIRECTORY_VIRTUAL_SERVER, "+
					     "USER_AUTHENTICATION_TYPE, DATE_TIME_FORMAT_MASK, TIMEZONE_ID,  "+
					     "LANGUAGE_CODE, EMAIL, TOKEN, CREATION_DATE, LAST_UPDATE_DATE "+
					     "FROM IDG_USERS WHERE PRINCIPAL_ID = ? ");
	    l_stmt.setInt (1, p_principalID);
	    l_rset=l_stmt.executeQuery();

	    // result set closed by wrapper
	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:690", l_sqe);
	}
    }

    /**
     * Exact, parameter-bound match on USERNAME and virtual server name. The join on USER_SERVER =
     * XVS.ID turns the server name into its ID.
     */
    public JDBCResultSetWrapper findExact (JDBCConnection p_dbcon, String p_username, String p_virtualServer)
	throws InternalException
    {
	PreparedStatement l_stmt = null;
	ResultSet l_rset=null;
	try
	{
	    String l_sql="SELECT IU.PRINCIPAL_ID, IU.USERNAME, IU.USER_SERVER, IU.USER_AUTHENTICATOR, "+
			 "IU.DISPLAY_NAME, IU.HOME_DIRECTORY, IU.HOME_DIRECTORY_VIRTUAL_SERVER, "+
			 "IU.USER_AUTHENTICATION_TYPE, IU.DATE_TIME_FORMAT_MASK, IU.TIMEZONE_ID,  "+
			 "IU.LANGUAGE_CODE, IU.EMAIL, IU.TOKEN, IU.CREATION_DATE, IU.LAST_UPDATE_DATE "+
			 "FROM IDG_USERS IU, XY_VIRTUAL_SERVERS XVS WHERE IU.USERNAME = "+p_dbcon.getVarcharStmtParam (IDG_USERS.USERNAME)+" AND IU.USER_SERVER = XVS.ID "+
			 "AND XVS.NAME = "+p_dbcon.getVarcharStmtParam (XY_VIRTUAL_SERVERS.NAME);

	    l_stmt=p_dbcon.prepareStatement (l_sql);
	    l_stmt.setString (1, p_username);
	    l_stmt.setString (2, p_virtualServer);

	    l_rset=l_stmt.executeQuery();

	    // result set closed by wrapper
	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:816", l_sqe);
	}
    }

    /**
     * Pattern search over username, virtual server name, display name and email, with all four
     * conditions required. Username, display name and email compare in upper case, while the
     * server name LIKE is compared as given.
     */
    public JDBCResultSetWrapper find (JDBCConnection p_dbcon, String p_username, String p_virtualServer,
				      String p_fullName, String p_email, int p_maxResults)
	throws InternalException
    {
	PreparedStatement l_stmt = null;
	ResultSet l_rset=null;
	try
	{
	    // The CASE turns a NULL email into a single space, so a pattern such as "%" still matches
	    // users without an email.
	    String l_sql="SELECT IU.PRINCIPAL_ID, IU.USERNAME, IU.USER_SERVER, IU.USER_AUTHENTICATOR, "+
			 "IU.DISPLAY_NAME, IU.HOME_DIRECTORY, IU.HOME_DIRECTORY_VIRTUAL_SERVER, "+
			 "IU.USER_AUTHENTICATION_TYPE, IU.DATE_TIME_FORMAT_MASK, IU.TIMEZONE_ID,  "+
			 "IU.LANGUAGE_CODE, IU.EMAIL, IU.TOKEN, IU.CREATION_DATE, IU.LAST_UPDATE_DATE "+
			 "FROM IDG_USERS IU, XY_VIRTUAL_SERVERS XVS WHERE UPPER(IU.USERNAME) LIKE UPPER(?) "+getEscapeClause()+
			 "AND IU.USER_SERVER = XVS.ID "+

			 "AND XVS.NAME LIKE ? "+getEscapeClause()+
			 "AND UPPER(IU.DISPLAY_NAME) LIKE UPPER(?) "+getUTF8EscapeClause()+
			 "AND UPPER(CASE WHEN IU.EMAIL IS NULL THEN ' ' ELSE IU.EMAIL END) LIKE UPPER(?) "+getEscapeClause();

	    // -1 means no limit. Any other value, including 0, appends the clause from
	    // getMaxResultsSql.
	    if (p_maxResults != -1)
		l_sql+=getMaxResultsSql (p_maxResults);

	    l_stmt=p_dbcon.prepareStatement (l_sql);
	    // The escaping leaves "%" alone, so "%" is the only wildcard a caller's pattern can use. A
	    // null pattern throws NullPointerException from replaceAll before the query runs.
	    l_stmt.setString (1, escapeSingleCharWildcard (p_username));
	    l_stmt.setString (2, escapeSingleCharWildcard (p_virtualServer));

	    ((JDBCPreparedStatement) l_stmt).setUTF8String (3, escapeSingleCharWildcard (p_fullName));
	    l_stmt.setString (4, escapeSingleCharWildcard (p_email));
	    l_rset=l_stmt.executeQuery();

	    // result set closed by wrapper
	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:727", l_sqe);
	}
    }

    /**
     * Returns a single row holding the total number of user rows.
     */
    public JDBCResultSetWrapper getUserCount (JDBCConnection p_dbcon)
	throws InternalException
    {
	PreparedStatement l_stmt = null;
	ResultSet l_rset=null;
	try
	{
	    l_stmt=p_dbcon.prepareStatement ("SELECT COUNT(*) FROM IDG_USERS ");
	    l_rset=l_stmt.executeQuery();
	    return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
	}
	catch (SQLException l_sqe)
	{
	    try
	    {
		if (l_rset != null)
		    l_rset.close ();
		if (l_stmt != null)
		    l_stmt.close ();
	    }
	    catch (SQLException l_sqe2)
	    {
	    }

	    throw new InternalException ("UserBaseSql:753", l_sqe);
	}
    }

    /**
     * Locks one user row with SELECT ... FOR UPDATE until the caller's transaction ends. It
     * returns true when the row exists; otherwise it throws or returns false, depending on
     * p_throwException.
     */
    public boolean lockDBRow (JDBCConnection p_dbcon, int p_principalID, boolean p_throwException)
	throws InternalException
    {
	PreparedStatement l_stmt=null;
	ResultSet l_rset=null;
	try
	{
	    try
	    {
		l_stmt=p_dbcon.prepareStatement ("SELECT PRINCIPAL_ID FROM IDG_USERS WHERE PRINCIPAL_ID = ? FOR UPDATE ");
		l_stmt.setInt (1, p_principalID);
		l_rset=l_stmt.executeQuery();
		// A missing row returns false rather than raising an error when p_throwException is false.
		if (!l_rset.next())
		{
		    if (p_throwException)
			throw new InternalException ("UserBaseSql:76 -- The User you are attempting to lock no longer exists.  This is usually due to a race condition between two threads.");
		    else
			return false;
		}
		else
		    return true;
	    }
	    finally
	    {
		// Closing the result set and statement does not release the row lock; only the end of the
		// transaction does.
		if (l_rset != null)
		{
		    l_rset.close();
		    l_rset=null;
		}

		if (l_stmt!=null)
		{
		    l_stmt.close();
		    l_stmt=null;
		}
	    }
	}
	catch (SQLException l_sqe)
	{
	    throw new InternalException ("UserBaseSql:939", l_sqe);
	}
    }

    /**
     * For example, 50 yields " LIMIT 50 ". The padding spaces let the clause follow the escape
     * clause directly.
     */
    protected String getMaxResultsSql (int p_maxResults)
    {
	return (" LIMIT "+p_maxResults+" ");
    }

    /**
     * Puts "$" in front of each "_" and "$", to match the ESCAPE '$' clause, so both are matched
     * literally. For example, "a_b$c%" becomes "a$_b$$c%".
     */
    protected String escapeSingleCharWildcard (String p_query)
    {
	return (p_query.replaceAll ("([$_])", "\\$$1"));
    }

    /**
     * The escape character here must be the same one escapeSingleCharWildcard inserts, or escaped
     * underscores would become wildcards again.
     */
    protected String getEscapeClause ()
    {
	return ("ESCAPE '$' ");
    }

    /**
     * Used only for the display-name condition, which is bound with setUTF8String.
     */
    protected String getUTF8EscapeClause ()
    {
	return ("ESCAPE '$' ");
    }

    /**
     * 16 value markers in column order, then a 17th for the subquery. INSERT ... SELECT ... WHERE
     * NOT EXISTS inserts 0 rows instead of failing when the principal ID is taken.
     */
    protected String getCreateNewSQL()
    {
	return ("INSERT INTO IDG_USERS (PRINCIPAL_ID, USERNAME, USER_SERVER, "+
		"USER_AUTHENTICATOR, DISPLAY_NAME, HOME_DIRECTORY, "+
		"HOME_DIRECTORY_VIRTUAL_SERVER, USER_AUTHENTICATION_TYPE, "+
		"DATE_TIME_FORMAT_MASK, TIMEZONE_ID, LANGUAGE_CODE, EMAIL, "+
		"CREATION_DATE, CREATED_BY, LAST_UPDATE_DATE, TOKEN) SELECT ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? FROM BRIDELIN_DUAL WHERE NOT "+
		"EXISTS (SELECT 1 FROM IDG_USERS "+
		"                  WHERE PRINCIPAL_ID = ?)");
    }

    /**
     * Marker 1 is the internal principal ID and marker 2 the external principal ID to exclude. FOR
     * UPDATE locks the row that qualifies.
     */
    protected String getLockForUpdateAsCreateIfAllowedSQL()
    {
	// only provision a user whose username is null and whose internal ID has an alias with a different principal ID
	return ("SELECT IU.PRINCIPAL_ID FROM IDG_USERS IU WHERE PRINCIPAL_ID = ? AND USERNAME IS NULL AND EXISTS (SELECT 1 "+
		"            FROM XY_PRINCIPAL_LOOKUP_ALIASES XPLA "+
		"            WHERE XPLA.INTERNAL_PRINCIPAL_ID = IU.PRINCIPAL_ID "+
	        "            AND XPLA.PRINCIPAL_ID != ? ) FOR UPDATE ");
    }

    /**
     * 13 SET markers followed by the WHERE key. The home directory columns are left out and
     * written by getUpdateAsCreateHomeDirIfAllowedSQL.
     */
    protected String getUpdateAsCreateSQL()
    {
	return ("UPDATE IDG_USERS SET "+
		"USERNAME = ?, "+
		"    USER_SERVER = ?, "+
		"    USER_AUTHENTICATOR = ?, "+
		"    DISPLAY_NAME = ?, "+
		"    USER_AUTHENTICATION_TYPE = ?, "+
		"    DATE_TIME_FORMAT_MASK = ?, "+
		"    TIMEZONE_ID = ?, "+
		"    LANGUAGE_CODE = ?, "+
		"    EMAIL = ?, "+
		"    CREATION_DATE = ?, "+
		"    CREATED_BY = ?, "+
		"    LAST_UPDATE_DATE = ?, "+
		"    TOKEN = ? WHERE PRINCIPAL_ID = ? ");
    }

    /**
     * Marker order is home directory, virtual server, then principal ID.
     */
    protected String getUpdateAsCreateHomeDirIfAllowedSQL()
    {
	// only set the home directory if it is still NULL
	return ("UPDATE IDG_USERS SET HOME_DIRECTORY = ?, " +
		"    HOME_DIRECTORY_VIRTUAL_SERVER = ? WHERE PRINCIPAL_ID = ? AND HOME_DIRECTORY IS NULL ");
    }

    /**
     * The pool ID is compared with an exact, case-sensitive equals. invalidateInternalLookup and
     * removeInternalAliasAndSwapPrimary use this name for their lookup-table statements.
     */
    protected static String getLookupTableName (JDBCConnection p_dbcon)
    {
	// The pool ID selects which set of principal tables is used. Any pool other than "BRIDELIN_POOL"
	// uses the XYF_ tables.
	if (p_dbcon.getPoolID().equals ("BRIDELIN_POOL"))
	{
	    return ("XY_PRINCIPAL_LOOKUPS");
	}
	else
	    return ("XYF_PRINCIPAL_LOOKUPS");
    }

    /**
     * Follows the same pool rule as getLookupTableName, so lookup and alias statements always name
     * tables from the same set.
     */
    protected static String getAliasTableName (JDBCConnection p_dbcon)
    {
	if (p_dbcon.getPoolID().equals ("BRIDELIN_POOL"))
	{
	    return ("XY_PRINCIPAL_LOOKUP_ALIASES");
	}
	else
	    return ("XYF_PRINCIPAL_LOOKUP_ALIASES");
    }

}
