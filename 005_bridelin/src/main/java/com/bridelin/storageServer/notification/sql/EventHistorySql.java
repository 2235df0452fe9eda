/*
 * Shared SQL for the XY_NOTIFICATIONS table: inserting one notification row, deleting rows by ID
 * batch, by subscriber or by state, and returning stuck in-progress rows to a next state. Queries
 * that list notifications or keys are abstract and left to subclasses; two getSortedNotifications
 * overloads fill in defaults and pass to the full form. Each concrete method prepares its own
 * statement on the caller's JDBCConnection and closes it in a finally block. Any SQLException,
 * including one raised by close, is wrapped in an InternalException that carries a location tag.
 */
package com.bridelin.storageServer.notification.sql;

import com.bridelin.common.BatchIndices;
import com.bridelin.common.BatchIndicesIterator;
import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public abstract class EventHistorySql
{
  static
  {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/sql/EventHistorySql.java#55 $");
  }
    /**
     * Holds -1, the same literal that the shortest getSortedNotifications overload passes as the
     * subscriber principal ID.
     */
    protected static final int DONT_SEARCH_PRINCIPAL = -1;

    
    /**
     * Inserts one row with all 21 columns bound by position, so the column list and parameter
     * indices 1 to 21 must stay in the same order. Free-text values (names, path, URL, the four
     * detail arguments) use setUTF8String; code-like values use setString.
     */
    public void addNotification(JDBCConnection p_dbcon, int p_notificationID, Timestamp p_eventDate, int p_subscriberPrincipalID, String p_subscriberDisplayName, String p_subscriberLanguage, int p_resourceVirtualServer, 
            String p_resourceFullPath, String p_eventType, String p_deliveryType, String p_deliveryURL, String p_aggregationType, String p_state, int p_failures, String p_userDisplayName, 
            String p_detail0, String p_detail1, String p_detail2, String p_detail3, Timestamp p_previousAttempt, Timestamp p_notificationDate, int p_moduleID)
        throws InternalException
    {
        JDBCPreparedStatement l_stmt = null;
        // The inner try closes the statement, and the outer catch also wraps a SQLException thrown
        // by close itself.
        try {
            try {
                // The cast is needed because setUTF8String exists only on JDBCPreparedStatement,
                // not on java.sql.PreparedStatement.
                l_stmt = (JDBCPreparedStatement)p_dbcon.prepareStatement("INSERT INTO XY_NOTIFICATIONS ( NOTIFICATION_ID, EVENT_DATE, SUBSCRIBER_PRINCIPAL_ID,  SUBSCRIBER_DISPLAY_NAME, SUBSCRIBER_LANGUAGE_CODE, VIRTUAL_SERVER, " +
                        " FULL_PATH, EVENT_TYPE, DELIVERY_TYPE, DELIVERY_URL, " +
                        " AGGREGATION_TYPE, STATE, FAILURES, USER_DISPLAY_NAME, " +
                        " DETAILS_ARG0, DETAILS_ARG1, DETAILS_ARG2, DETAILS_ARG3, " +
                        " PREVIOUS_ATTEMPT, NOTIFICATION_DATE, MODULE_ID " +
                        ") VALUES ( ?,?,?,?,?,?,?,?,?,?,?,?,?,?" +
                        ",?,?,?,?,?,?,?) ");
                l_stmt.setInt(1, p_notificationID);
                l_stmt.setTimestamp(2, p_eventDate);
                l_stmt.setInt(3, p_subscriberPrincipalID);
                l_stmt.setUTF8String(4, p_subscriberDisplayName);
                l_stmt.setString(5, p_subscriberLanguage);
                l_stmt.setInt(6, p_resourceVirtualServer);
                l_stmt.setUTF8String(7, p_resourceFullPath);
                l_stmt.setString(8, p_eventType);
                l_stmt.setString(9, p_deliveryType);
                l_stmt.setUTF8String(10, p_deliveryURL);
                l_stmt.setString(11, p_aggregationType);
                l_stmt.setString(12, p_state);
                l_stmt.setInt(13, p_failures);
                l_stmt.setUTF8String(14, p_userDisplayName);
                l_stmt.setUTF8String(15, p_detail0);
                l_stmt.setUTF8String(16, p_detail1);
                l_stmt.setUTF8String(17, p_detail2);
                l_stmt.setUTF8String(18, p_detail3);
                l_stmt.setTimestamp(19, p_previousAttempt);
                l_stmt.setTimestamp(20, p_notificationDate);
                l_stmt.setInt(21, p_moduleID);
                l_stmt.execute();
            }
            finally
            {
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("EventHistorySql:98", l_sqe);
        }
    }

    /**
     * Variant without subscriber, URL, virtual server or extra filters: it passes -1, null, 0 and
     * null into the full abstract form, and the subclass decides how those defaults are read.
     */
    public JDBCResultSetWrapper getSortedNotifications(JDBCConnection p_dbcon, String p_aggregationType, String p_notificationState, String p_nextState, int p_beingHeldBy, Timestamp p_timestamp)
        throws InternalException
    {
        return getSortedNotifications(p_dbcon, p_aggregationType, p_notificationState, -1, null, 0, null, p_nextState, p_beingHeldBy, p_timestamp);
    }

    /**
     * Same as the full form, with p_extra set to null.
     */
    public JDBCResultSetWrapper getSortedNotifications(JDBCConnection p_dbcon, String p_aggregationType, String p_notificationState, int p_subscriberPrincipalID, String p_deliveryURL, int p_resourceVirtualServer, String p_nextState, int p_beingHeldBy, Timestamp p_timestamp)
        throws InternalException
    {
        return getSortedNotifications(p_dbcon, p_aggregationType, p_notificationState, p_subscriberPrincipalID, p_deliveryURL, p_resourceVirtualServer, null, p_nextState, p_beingHeldBy, p_timestamp);
    }

    /**
     * Both overloads above forward to this method, so a subclass implements only this one form.
     */
    public abstract JDBCResultSetWrapper getSortedNotifications(JDBCConnection p_dbcon, String p_aggregationType, String p_notificationState, int p_subscriberPrincipalID, String p_deliveryURL, int p_resourceVirtualServer, String p_extra, String p_nextState, int p_beingHeldBy, 
            Timestamp p_timestamp)
        throws InternalException;

    public abstract JDBCResultSetWrapper getMultiResourceKeys(JDBCConnection p_dbcon, String p_first, String p_second, Timestamp p_timestamp)
        throws InternalException;

    public abstract JDBCResultSetWrapper getPerResourceKeys(JDBCConnection p_dbcon, String p_first, String p_second, Timestamp p_timestamp)
        throws InternalException;

    /**
     * Treats failed notifications the same as delivered ones: their rows are deleted in the same
     * batches through markAllDelivered.
     */
    public void markAllFailed(JDBCConnection p_dbcon, int p_notificationID[], String p_failedState)
        throws InternalException
    {
        markAllDelivered(p_dbcon, p_notificationID);
    }

    /**
     * Deletes the given IDs one slice at a time, using the slices produced by BatchIndicesIterator
     * with a size argument of 100. Each slice gets its own prepared DELETE statement.
     */
    public void markAllDelivered(JDBCConnection p_dbcon, int p_notificationID[])
        throws InternalException
    {
        for(BatchIndicesIterator l_indices = new BatchIndicesIterator(p_notificationID, 100); l_indices.hasNext();) {
            PreparedStatement l_stmt = null;
            try {
                try {
                    BatchIndices l_indice = l_indices.next();
                    StringBuffer l_query = new StringBuffer();
                    l_query.append("DELETE FROM XY_NOTIFICATIONS WHERE ");
                    boolean l_first = true;
                    // Builds one equality per index, joined by OR; a slice of three IDs gives
                    // NOTIFICATION_ID = ? OR NOTIFICATION_ID = ? OR NOTIFICATION_ID = ?.
                    for(int i = l_indice.beginIndex(); i < l_indice.endIndex(); i++)
                    {
                        if(l_first)
                            l_query.append(" NOTIFICATION_ID = ? ");
                        else
                            l_query.append(" OR NOTIFICATION_ID = ? ");
                        l_first = false;
                    }

                    // Parameter j maps to array index beginIndex + j - 1; for a slice starting at
                    // 100, p_notificationID[100] is bound to parameter 1.
                    l_stmt = p_dbcon.prepareStatement(l_query.toString());
                    // statement parameters are numbered from 1 within each batch
                    for(int i = l_indice.beginIndex(), j = 1; i < l_indice.endIndex(); i++, j++)
                        l_stmt.setInt(j, p_notificationID[i]);

                    // If a slice deletes nothing, the whole call stops with an InternalException.
                    // That exception is not a SQLException, so it passes the catch below, and this
                    // method does not restore slices it has already deleted.
                    if(l_stmt.executeUpdate() == 0)
                        throw new InternalException("EventHistorySql:307 - could not delete notifications.");
                }
                finally
                {
                    if(l_stmt != null){
                        l_stmt.close();
                        l_stmt = null;
                    }
                }
            }
            catch(SQLException l_sqe)
            {
                throw new InternalException("EventHistorySql:316", l_sqe);
            }
        }

    }

    /**
     * Returns stuck rows to work: each row in p_inProgressState whose PREVIOUS_ATTEMPT is earlier
     * than p_orphanedIfBefore gets p_nextState and loses its BEING_HELD_BY value. Rows with a null
     * PREVIOUS_ATTEMPT are never reset.
     */
    public void unorphanNotifications(JDBCConnection p_dbcon, Timestamp p_orphanedIfBefore, String p_inProgressState, String p_nextState)
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        try {
            try {
                // getVarcharStmtParam supplies the STATE comparison text. The bindings below
                // expect it to hold exactly one placeholder, bound as parameter 2 between the SET
                // value and the cutoff.
                l_stmt = p_dbcon.prepareStatement("UPDATE XY_NOTIFICATIONS" +
                        "   SET STATE = ?" +
                        "     , BEING_HELD_BY = NULL " +
                        "WHERE STATE = " + p_dbcon.getVarcharStmtParam(XY_NOTIFICATIONS.STATE) +
                        "      AND PREVIOUS_ATTEMPT IS NOT NULL " +
                        "      AND PREVIOUS_ATTEMPT < ? ");
                l_stmt.setString(1, p_nextState);
                l_stmt.setString(2, p_inProgressState);
                l_stmt.setTimestamp(3, p_orphanedIfBefore);
                l_stmt.execute();
            }
            finally
            {
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("EventHistorySql:456", l_sqe);
        }
    }

    /**
     * Deletes every row for the subscriber, whatever its state; unlike markAllDelivered, deleting
     * zero rows is not an error here.
     */
    public void deleteAllForSubscriber(JDBCConnection p_dbcon, int p_principalID)
        throws InternalException
    {
        JDBCPreparedStatement l_stmt = null;
        try {
            try {
                StringBuffer l_query = new StringBuffer();
                l_query.append("DELETE FROM XY_NOTIFICATIONS WHERE SUBSCRIBER_PRINCIPAL_ID = ? ");
                l_stmt = (JDBCPreparedStatement)p_dbcon.prepareStatement(l_query.toString());
                l_stmt.setInt(1, p_principalID);
                l_stmt.executeUpdate();
            }
            finally
            {
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("EventHistorySql:592", l_sqe);
        }
    }

    /**
     * Deletes all rows in p_state, and matching no rows is accepted without error. The state is
     * bound as parameter 1 in the text that getVarcharStmtParam produces.
     */
    public void removeState(JDBCConnection p_dbcon, String p_state)
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        try
        {
            try  {
                StringBuffer l_query = new StringBuffer();
                l_query.append("DELETE FROM XY_NOTIFICATIONS WHERE STATE = " + p_dbcon.getVarcharStmtParam(XY_NOTIFICATIONS.STATE));
                l_stmt = p_dbcon.prepareStatement(l_query.toString());
                l_stmt.setString(1, p_state);
                l_stmt.executeUpdate();

            }
            finally
            {
                if(l_stmt != null){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("EventHistorySql:586", l_sqe);
        }
    }

    /**
     * Fixed limit of 5000, with no configuration behind it.
     */
    protected static final int getKeyCountLimit()
    {
        return 5000;
    }

    /**
     * Caps the configured maximum at 200000: a setting of 500000 gives 200000, and a setting of
     * 1000 gives 1000. Any value at or below the cap, including zero or a negative number, is
     * returned unchanged.
     */
    protected static final int getRecordCountLimit()
    {
        if(Parameters.getNotificationMaximumItemCount() > 200000)
            return 200000;
        else
            return Parameters.getNotificationMaximumItemCount();
    }
}
