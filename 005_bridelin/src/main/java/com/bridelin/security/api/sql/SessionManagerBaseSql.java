/*
 * Runs the JDBC statements behind session handling: finding a live session by its key value,
 * finding an existing key for a principal, inserting and deleting session rows, counting unexpired
 * rows, pushing idle deadlines in a batch, and deleting old nonces. A row counts as live when
 * EXPIRATION_DATE is after the current GMT timestamp and, if the session idle timeout parameter is
 * positive, when TIMEOUT_DATE, held as epoch milliseconds, is after System.currentTimeMillis(); a
 * NULL TIMEOUT_DATE never idles out. Idle deadlines are written in a fixed order: get a statement
 * from getUpdateIdleTimeoutStatement, call batchUpdateIdleTimeout once per session, then execute
 * and close the batch yourself. Each SQLException is rethrown wrapped in an InternalException.
 */
package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.tables.IDG_SESSIONS;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Contains the SQL queries used by the session manager.
 */
public class SessionManagerBaseSql
{
    /**
     * Two minutes, in milliseconds.
     */
    private static final long TIME_INTERVAL = 2 * 60 * 1000;

    /**
     * Two minutes, in milliseconds.
     */
    private static final long AGE_OUT_INTERVAL = 2 * 60 * 1000;


    // $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/sql/SessionManagerBaseSql.java#63 $
    static
    {
        // Runs once when the class loads and records this class's version string with
        // ClassVersionCache.
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/sql/SessionManagerBaseSql.java#63 $");
    }


    /**
     * Returns the live row (session id, group digest, principal ids) whose KEY_VALUE equals
     * p_sessionID. On success the statement and result set go to the returned wrapper unclosed, so
     * whoever holds the wrapper must close it.
     */
    public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_sessionID)
    throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // Read once so the SQL text and the count of bound parameters stay in step: a positive
        // value appends the idle clause and its extra placeholder, while zero or less leaves both
        // out.
        long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
        try
        {
            // setString(1) below only lines up if the varchar fragment from getVarcharStmtParam
            // holds exactly one placeholder and is the first in the text.
            l_stmt =p_dbcon.prepareStatement(
                          "SELECT IDS.SESSION_ID, IDS.GROUP_DIGEST, "+
                           "       IDS.PRINCIPAL_ID, IDS.PRINCIPAL_IMPL_ID"+
                           " FROM IDG_SESSIONS IDS"+
                           " WHERE IDS.KEY_VALUE = "+ p_dbcon.getVarcharStmtParam( IDG_SESSIONS.KEY_VALUE)+
                           " AND IDS.EXPIRATION_DATE > ? " +
                           (l_idleTimeout >0 ? getSessionIdleTimeoutClause() : ""));
            l_stmt.setString(1, p_sessionID);
            l_stmt.setTimestamp(2, ServletUtil.getGMT());
            if (l_idleTimeout >0)
            {
                // Fills the placeholder from getSessionIdleTimeoutClause; it is compared with
                // TIMEOUT_DATE in milliseconds, not with the GMT Timestamp used for
                // EXPIRATION_DATE.
                l_stmt.setLong(3, System.currentTimeMillis());
            }
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            // Cleanup happens only on failure, since on success the objects belong to the wrapper;
            // an error while closing is ignored so the original SQLException is the one reported.
            try {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {}
            throw new InternalException("SessionManagerBaseSql:85", l_sqe);
        }
    }


    /**
     * Same liveness rules as find, but joins to XY_PRIVATE_GROUPS and returns the group row whose
     * GROUP_PRINCIPAL_ID is the session's principal, limited to PG_TYPE 'T'; no row comes back
     * when the session's principal is not such a group.
     */
    public JDBCResultSetWrapper findTicketBySession(JDBCConnection p_dbcon, String p_sessionID)
    throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
        try
        {
            l_stmt =p_dbcon.prepareStatement(
                    "SELECT XPG.GROUP_PRINCIPAL_ID, XPG.OWNER_PRINCIPAL_ID, XPG.DISPLAY_NAME,"+
                    " XPG.GROUP_KEY, XPG.GROUP_PASSWORD, XPG.EXPIRATION_DATE"+
                    " FROM IDG_SESSIONS IDS, XY_PRIVATE_GROUPS XPG"+
                    " WHERE IDS.PRINCIPAL_ID = XPG.GROUP_PRINCIPAL_ID"+
                    " AND XPG.PG_TYPE = 'T'" +
                    " AND IDS.KEY_VALUE = " + p_dbcon.getVarcharStmtParam(IDG_SESSIONS.KEY_VALUE) +
                    " AND IDS.EXPIRATION_DATE > ? "+
                    (l_idleTimeout >0 ? getSessionIdleTimeoutClause() : ""));
            l_stmt.setString(1, p_sessionID);
            l_stmt.setTimestamp(2, ServletUtil.getGMT());
            if (l_idleTimeout >0)
            {
                l_stmt.setLong(3, System.currentTimeMillis());
            }
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        }
        catch (SQLException l_sqe)
        {
            try {
                if (l_rset != null)
                {
                    l_rset.close();
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            } catch (SQLException l_sqe2) {}
            throw new InternalException("SessionManagerBaseSql:136", l_sqe);
        }
    }


    /**
     * Returns the KEY_VALUE of a live session for the principal, or null when none exists. If
     * several live rows match, only the first one the database returns is used.
     */
    public String getSessionKey(JDBCConnection p_dbcon,
                                int p_principalID,
                                int p_principalImplID,
                                String p_fixGroupDigest)
    throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        // Taken once and bound as the expiry bound for the lookup.
        Timestamp l_rightNow = ServletUtil.getGMT();
        long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();

        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement(
                    "SELECT KEY_VALUE, GROUP_DIGEST FROM IDG_SESSIONS WHERE PRINCIPAL_ID = ? "+
                    " AND PRINCIPAL_IMPL_ID = ? "+
                    " AND EXPIRATION_DATE > ?" + (l_idleTimeout >0 ? (" " + getSessionIdleTimeoutClause()) : ""));
                l_stmt.setInt(1, p_principalID);
                l_stmt.setInt(2, p_principalImplID);
                l_stmt.setTimestamp(3, l_rightNow);
                if (l_idleTimeout >0)
                {
                    l_stmt.setLong(4, System.currentTimeMillis());
                }
                l_rset = l_stmt.executeQuery();
                String l_sessionID = null;
                String l_oldGroupDigest = null;
                if (l_rset.next())
                {
                    l_sessionID = l_rset.getString(1);
                    l_oldGroupDigest = l_rset.getString(2);
                }
                // Closing here and setting both references to null lets the same l_stmt variable
                // be reused for the UPDATE, and keeps the finally block from closing them twice.
                l_rset.close();
                l_rset = null;
                l_stmt.close();
                l_stmt = null;

                // The digest is repaired only when a live session was found and the caller passed
                // a non-null digest.
                if (l_sessionID != null)
                {
                    if (p_fixGroupDigest != null)
                    {
                        // An old digest of NULL also differs, so it gets overwritten. The UPDATE
                        // matches every row for the principal pair, including expired rows and
                        // rows other than the one whose key is returned.
                        if ( ! p_fixGroupDigest.equals( l_oldGroupDigest ) )
                        {
                            // update GROUP_DIGEST if the group memberships have changed
                            l_stmt = p_dbcon.prepareStatement(
                                "UPDATE IDG_SESSIONS SET GROUP_DIGEST = ? WHERE PRINCIPAL_ID = ? " +
                                "AND PRINCIPAL_IMPL_ID = ? "
                                );
                            l_stmt.setString(1, p_fixGroupDigest);
                            l_stmt.setInt(2, p_principalID);
                            l_stmt.setInt(3, p_principalImplID);
                            l_stmt.execute();
                            l_stmt.close();
                            l_stmt = null;
                        }
                    }
                }
                return l_sessionID;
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
        catch (SQLException l_sqe)
        {
            throw new InternalException("SessionManagerBaseSql:203", l_sqe);
        }
    }


    /**
     * Adds one session row. LOGIN_DATE is the current GMT time, and EXPIRATION_DATE is that time
     * plus the session timeout; TIMEOUT_DATE is not set, so the row cannot idle out until an idle
     * deadline is written for it.
     */
    public void insertSessionRow(JDBCConnection p_dbcon,
                                 int p_sessionInt,
                                 int p_principalID,
                                 String p_encryptedSessionID,
                                 String p_groupDigest,
                                 int p_principalImplID)
    throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                Timestamp l_rightNow = ServletUtil.getGMT();
                l_stmt = p_dbcon.prepareStatement(
                    "INSERT INTO IDG_SESSIONS (SESSION_ID, PRINCIPAL_ID, LOGIN_DATE, KEY_VALUE, "+
                    "EXPIRATION_DATE, GROUP_DIGEST, PRINCIPAL_IMPL_ID)"+
                    " VALUES (?, ?, ?, ?, ?, ?, ?) ");
                l_stmt.setInt(1, p_sessionInt);
                l_stmt.setInt(2, p_principalID);
                l_stmt.setTimestamp(3, l_rightNow);
                l_stmt.setString(4, p_encryptedSessionID);
                long l_sessionTimeout = Parameters.getSessionTimeoutSeconds();
                // Seconds become milliseconds: with a timeout of 3600, a login at T expires at T +
                // 3,600,000 ms.
                l_stmt.setTimestamp(5, new Timestamp( l_rightNow.getTime()+ (l_sessionTimeout*1000)));
                l_stmt.setString(6, p_groupDigest);
                l_stmt.setInt(7, p_principalImplID);
                l_stmt.executeUpdate();
                l_stmt.close();
                // Clearing the reference after a normal close stops the finally block from closing
                // it again; the finally close is for when an earlier step throws.
                l_stmt = null;
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
            throw new InternalException("SessionManagerBaseSql:197", l_se);
        }
    }


    /**
     * Deletes every row whose KEY_VALUE equals p_sessionID. Deleting nothing is not an error; it
     * is only logged, and only when session tracing is on.
     */
    public void deleteSessionRow(JDBCConnection p_dbcon,  String p_sessionID)
    throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement(
                    "DELETE FROM IDG_SESSIONS WHERE KEY_VALUE = " + p_dbcon.getVarcharStmtParam(IDG_SESSIONS.KEY_VALUE));
                l_stmt.setString(1, p_sessionID);
                int l_rowCount = l_stmt.executeUpdate();
                if ((l_rowCount == 0) && XSSLog.m_bBridelinSessionTrace)
                {
                    XSSLog.log(26, "SessionManagerBaseSql:212",
                               "Zero rows were deleted from IDG_SESSIONS for the given session");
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
        catch (SQLException l_se)
        {
            throw new InternalException("SessionManagerBaseSql:217", l_se);
        }
    }


    // Removes all rows from IDG_SESSIONS
    public void deleteAllSessionRows( JDBCConnection p_dbcon)
    throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try
            {
                // No WHERE clause, so live sessions are removed along with expired ones.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM IDG_SESSIONS ");
                int l_rowCount = l_stmt.executeUpdate();
                if (XSSLog.m_bBridelinSessionTrace)
                {
                    XSSLog.log(26, "SessionManagerBaseSql:263",
                               l_rowCount +" rows were deleted from IDG_SESSIONS");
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
        catch (SQLException l_se)
        {
            throw new InternalException("SessionManagerBaseSql:274", l_se);
        }
    }


    /**
     * Counts only rows whose EXPIRATION_DATE is still in the future; the idle deadline in
     * TIMEOUT_DATE is not considered here.
     */
    public int currentSessionRows( JDBCConnection p_dbcon)
    throws InternalException
    {
        PreparedStatement l_stmt = null;
        int l_rowCount =0;
        ResultSet l_results = null;
        try
        {
            try
            {
                l_stmt = p_dbcon.prepareStatement(
                    "SELECT count(*) FROM IDG_SESSIONS WHERE EXPIRATION_DATE > ? ");
                Timestamp l_rightNow = ServletUtil.getGMT();
                l_stmt.setTimestamp(1, l_rightNow);
                l_results = l_stmt.executeQuery();
                // A count(*) query returns one row even for an empty table, so the result of
                // next() is not checked.
                l_results.next();
                l_rowCount = l_results.getInt(1);
            }
            finally
            {
                if (l_results != null)
                {
                    l_results.close();
                }
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
            return l_rowCount;
        }
        catch (SQLException l_se)
        {
            throw new InternalException("SessionManagerBaseSql:283", l_se);
        }
    }


    /**
     * Returns an open statement that the caller owns and must execute and close. Parameter 1 is
     * the new TIMEOUT_DATE in epoch milliseconds; parameter 2 is the session key value.
     */
    public PreparedStatement getUpdateIdleTimeoutStatement(JDBCConnection p_dbcon)
    throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            l_stmt = p_dbcon.prepareStatement(
                "UPDATE IDG_SESSIONS SET TIMEOUT_DATE = ? WHERE KEY_VALUE = "+p_dbcon.getVarcharStmtParam(IDG_SESSIONS.KEY_VALUE));
            return l_stmt;
        }
        catch (SQLException l_se)
        {
            throw new InternalException("SessionManagerBaseSql:253", l_se);
        }
    }


    /**
     * Binds one session's idle deadline and queues it on p_stmt; nothing reaches the database
     * until the caller runs executeBatch. p_expires must be in milliseconds because the idle
     * clause compares it with System.currentTimeMillis().
     */
    public void batchUpdateIdleTimeout(PreparedStatement p_stmt, long p_expires, String p_sessionID)
    throws InternalException
    {
        try
        {
            p_stmt.setLong(1, p_expires);
            p_stmt.setString(2, p_sessionID);
            p_stmt.addBatch();
        }
        catch (SQLException l_se)
        {
            throw new InternalException("SessionManagerBaseSql:275", l_se);
        }
    }


    /**
     * The large literal is the largest value a long can hold. Putting it in place of a NULL
     * TIMEOUT_DATE makes the comparison true for any bound current time, so rows with no idle
     * deadline stay live. The leading AND expects to be appended after an existing condition, and
     * the text adds one placeholder.
     */
    public String getSessionIdleTimeoutClause()
    {
        return "AND CASE WHEN TIMEOUT_DATE IS NULL THEN 9223372036854775807 ELSE TIMEOUT_DATE END > ?";
    }


    /**
     * Returns SQL text only; the caller prepares it and binds both placeholders, the first as
     * current epoch milliseconds against TIMEOUT_DATE and the second as a Timestamp against
     * EXPIRATION_DATE.
     */
    public String getRemoveExpiredSessionStatement()
    {
        StringBuffer query = new StringBuffer();

        query.append("DELETE FROM IDG_SESSIONS WHERE SESSION_ID IN (SELECT SESSION_ID FROM IDG_SESSIONS WHERE ");
        // A NULL TIMEOUT_DATE becomes the largest long, which is never below the bound, so such a
        // row is removed only when its EXPIRATION_DATE has passed.
        query.append("CASE WHEN TIMEOUT_DATE IS NULL  THEN BIGINT '9223372036854775807' ELSE TIMEOUT_DATE END < ? ");
        // LIMIT 1 lets the subquery pick at most one SESSION_ID, so each run deletes only the rows
        // with that id; clearing every expired row takes repeated runs until one deletes nothing.
        query.append("OR  EXPIRATION_DATE < ? LIMIT 1)");

        return query.toString();
    }


    /**
     * Deletes nonces whose age relative to the current GMT time is over the limit. NONCE_TIME is
     * compared as epoch milliseconds.
     */
    public void deleteExpiredNonces(JDBCConnection p_dbcon)
    throws InternalException
    {
        PreparedStatement l_stmt = null;
        long l_currenttime = ServletUtil.getGMT().getTime();

        try
        {
            try
            {
                // A nonce stamped at now minus 300,000 ms has age 300,000, which is over 240,000,
                // so it is deleted. One stamped exactly 240,000 ms ago is kept, since the test is
                // strictly greater.
                l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_NONCES WHERE ( ? - NONCE_TIME) > ? ");
                l_stmt.setLong(1, l_currenttime);
                // nonces older than four minutes
                l_stmt.setLong(2, 240000L);

                l_stmt.execute();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_sqe)
        {
            throw new InternalException("SessionManagerBaseSql:388", l_sqe);
        }
    }
}
