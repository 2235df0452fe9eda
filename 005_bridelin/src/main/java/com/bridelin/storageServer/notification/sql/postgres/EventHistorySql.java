/*
 * Overrides three event-history queries on XY_NOTIFICATIONS with PostgreSQL syntax, using LIMIT
 * and ANY(ARRAY(...)). The two key methods return the distinct subscriber, delivery URL and
 * virtual server combinations of unheld notifications with the given aggregation type and state
 * whose notification date is at or before the given time, capped by the inherited
 * getKeyCountLimit. getSortedNotifications claims a batch in two steps. First, an UPDATE stamps up
 * to getRecordCountLimit matching unheld rows with the holder id, the next state and the current
 * time. Then a SELECT reads back every row carrying that holder id, so the holder id links the two
 * steps and the update must run before the select.
 */
package com.bridelin.storageServer.notification.sql.postgres;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_NOTIFICATIONS;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * PostgreSQL specific SQL for the event history.
 * Overriding the methods getSortedNotifications,getPerResourceKeys and getMultiResourceKeys.
 **/
public class EventHistorySql extends com.bridelin.storageServer.notification.sql.EventHistorySql {

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/sql/postgres/EventHistorySql.java#3 $");
    }
    
    /**
     * Uses the same SQL text and binding as getPerResourceKeys; only the error code differs.
     */
    @Override
    public JDBCResultSetWrapper getMultiResourceKeys(JDBCConnection p_dbcon,
                                                        String p_aggregationType,
                                                        String p_notificationState,
                                                        Timestamp p_timestamp)
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;

        try
        {
            // The varchar placeholders come from getVarcharStmtParam for the column, so the
            // placeholder text can vary by column while each one is still bound as one string.
            l_stmt = p_dbcon.prepareStatement("SELECT DISTINCT "
                                              + "SUBSCRIBER_PRINCIPAL_ID, "
                                              + "DELIVERY_URL, "
                                              + "VIRTUAL_SERVER"
                                              + " FROM XY_NOTIFICATIONS"
                                              + " WHERE AGGREGATION_TYPE = "
                                              + p_dbcon.getVarcharStmtParam(XY_NOTIFICATIONS.AGGREGATION_TYPE)
                                              + " AND NOTIFICATION_DATE <= ? "
                                              + " AND STATE = "
                                              + p_dbcon.getVarcharStmtParam(XY_NOTIFICATIONS.STATE)
                                              + " AND BEING_HELD_BY IS NULL "
                                              + " LIMIT ?");

            // Binding follows the placeholder order in the SQL, not the argument order:
            // aggregation type 1, time 2, state 3, limit 4.
            l_stmt.setString(1, p_aggregationType);
            l_stmt.setTimestamp(2, p_timestamp);
            l_stmt.setString(3, p_notificationState);
            l_stmt.setInt  (4, getKeyCountLimit());

            l_rset = l_stmt.executeQuery();

            // The statement and result set stay open and are handed to the wrapper.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            // Cleanup errors are ignored so that the original SQLException is what gets wrapped.
            try {
                if( l_rset != null ){ l_rset.close(); l_rset = null; }
                if( l_stmt != null ){ l_stmt.close(); l_stmt = null; }
            } catch(SQLException l_sqe2) { }

            throw new InternalException("EventHistorySql:142", l_sqe);
        }
    }

    @Override
    public JDBCResultSetWrapper getPerResourceKeys(JDBCConnection p_dbcon,
                                                      String p_aggregationType,
                                                      String p_notificationState,
                                                      Timestamp p_timestamp)
        throws InternalException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
                
        try {
            // Only rows with no holder are considered, so notifications already claimed by a
            // getSortedNotifications call are not returned as keys.
            l_stmt = p_dbcon.prepareStatement("SELECT DISTINCT "
                                              + "SUBSCRIBER_PRINCIPAL_ID, "
                                              + "DELIVERY_URL, "
                                              + "VIRTUAL_SERVER"
                                              + " FROM XY_NOTIFICATIONS"
                                              + " WHERE AGGREGATION_TYPE = "
                                              + p_dbcon.getVarcharStmtParam(XY_NOTIFICATIONS.AGGREGATION_TYPE)
                                              + " AND NOTIFICATION_DATE <= ? "
                                              + " AND STATE = "
                                              + p_dbcon.getVarcharStmtParam(XY_NOTIFICATIONS.STATE)
                                              + " AND BEING_HELD_BY IS NULL "
                                              + " LIMIT ?");

            l_stmt.setString(1, p_aggregationType);
            l_stmt.setTimestamp(2, p_timestamp);
            l_stmt.setString(3, p_notificationState);
            // LIMIT caps the number of distinct key rows returned, not the number of notifications
            // behind them.
            l_stmt.setInt  (4, getKeyCountLimit());

            l_rset = l_stmt.executeQuery();
            
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if( l_rset != null ){ l_rset.close(); l_rset = null; }
                if( l_stmt != null ){ l_stmt.close(); l_stmt = null; }
            } catch(SQLException l_sqe2) { }

            throw new InternalException("EventHistorySql:185", l_sqe);
        }
    }

    /**
     * The return value depends on the update before it having marked rows with p_beingHeldBy; the
     * select reads only rows carrying that holder id.
     */
    @Override
    public JDBCResultSetWrapper getSortedNotifications(JDBCConnection p_dbcon,
                                                          String p_aggregationType,
                                                          String p_notificationState,
                                                          int    p_subscriberPrincipalID,
                                                          String p_deliveryURL,
                                                          int    p_resourceVirtualServer,
                                                          String p_resourceFullPath,
                                                          String p_nextState,
                                                          int    p_beingHeldBy,
                                                          Timestamp p_timestamp)
        throws InternalException
    {
        JDBCResultSetWrapper l_result = null;
        
        JDBCPreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        
        // This time is written into PREVIOUS_ATTEMPT for every row the update claims.
        Timestamp l_now = ServletUtil.getGMT();

        try {
            try {
                // The inner SELECT picks ids and ANY(ARRAY(...)) matches against them, which lets
                // the LIMIT inside the subquery cap how many rows the UPDATE changes.
                StringBuilder l_updateSql = new StringBuilder("UPDATE XY_NOTIFICATIONS "
                                                              + "  SET "
                                                              + "STATE             = ?     , "
                                                              + "PREVIOUS_ATTEMPT  = ?     , "
                                                              + "BEING_HELD_BY     = ? "
                                                              + " WHERE NOTIFICATION_ID = "
                                                              + " ANY (ARRAY(SELECT NOTIFICATION_ID FROM XY_NOTIFICATIONS"
                                                              + " WHERE AGGREGATION_TYPE  = "
                                                              + p_dbcon.getVarcharStmtParam(XY_NOTIFICATIONS.AGGREGATION_TYPE)
                                                              + "  AND STATE             = "
                                                              + p_dbcon.getVarcharStmtParam(XY_NOTIFICATIONS.STATE)
                                                              + "  AND BEING_HELD_BY IS NULL "
                                                              + "  AND NOTIFICATION_DATE <= ? ");

                // Each filter is optional: a principal of -1, a null URL, a virtual server of 0 or
                // a null path means that column is not filtered.
                if( p_subscriberPrincipalID != -1 ){
                    l_updateSql.append("  AND SUBSCRIBER_PRINCIPAL_ID  = ? ");
                }

                if( p_deliveryURL != null ){
                    l_updateSql.append("  AND DELIVERY_URL             = ? ");
                }
             
                if( p_resourceVirtualServer != 0 ){
                    l_updateSql.append("  AND VIRTUAL_SERVER           = ? ");
                }

                if( p_resourceFullPath != null ){
                    l_updateSql.append("  AND FULL_PATH                = ? ");
                }

                l_updateSql.append(" LIMIT ?))");

                l_stmt = (JDBCPreparedStatement) p_dbcon.prepareStatement( l_updateSql.toString() );

                // Placeholders 1 to 3 are the SET values and 4 to 6 belong to the subquery; the
                // optional filters follow from 7.
                l_stmt.setString(1, p_nextState);
                l_stmt.setTimestamp(2, l_now);
                l_stmt.setInt(3, p_beingHeldBy);
                l_stmt.setString(4, p_aggregationType);
                l_stmt.setString(5, p_notificationState);
                l_stmt.setTimestamp(6, p_timestamp);
                
                // For example, with a principal and a path given but no URL and a virtual server
                // of 0, the principal binds to 7, the path to 8 and the limit to 9.
                int l_parameterCounter = 7;

                if(p_subscriberPrincipalID != -1 ){
                    l_stmt.setInt(l_parameterCounter++, p_subscriberPrincipalID);
                }

                if(p_deliveryURL != null ){
                    // The delivery URL and full path are bound as UTF-8 strings through the Bridelin
                    // statement type, which is why the prepared statement is cast.
                    l_stmt.setUTF8String(l_parameterCounter++, p_deliveryURL);
                }

                if(p_resourceVirtualServer != 0 ){
                    l_stmt.setInt(l_parameterCounter++, p_resourceVirtualServer);
                }

                if(p_resourceFullPath != null ){
                    l_stmt.setUTF8String(l_parameterCounter++, p_resourceFullPath);
                }

                // The record limit is always the last placeholder, matching the LIMIT appended
                // last to the SQL.
                l_stmt.setInt( l_parameterCounter++, getRecordCountLimit() );

                l_stmt.executeUpdate();
            } finally {
                // The update statement is closed here so that the same variable can hold the
                // select statement below.
                if( l_stmt != null ){
                    l_stmt.close();
                    l_stmt = null;
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("EventHistorySql:419", l_sqe);
        }
        
        try {
            // The select matches on the holder alone, so it also returns rows claimed earlier with
            // the same id. Columns that were not filtered go first in the ORDER BY, followed by
            // EVENT_DATE: with only a principal given the order is DELIVERY_URL, VIRTUAL_SERVER,
            // FULL_PATH, EVENT_DATE.
            l_stmt = (JDBCPreparedStatement) p_dbcon.prepareStatement("SELECT "
                                                                      + " NOTIFICATION_ID, EVENT_DATE, SUBSCRIBER_PRINCIPAL_ID, "
                                                                      + " SUBSCRIBER_DISPLAY_NAME, SUBSCRIBER_LANGUAGE_CODE, VIRTUAL_SERVER, "
                                                                      + " FULL_PATH, EVENT_TYPE, DELIVERY_TYPE, DELIVERY_URL, "
                                                                      + " AGGREGATION_TYPE, STATE, FAILURES, USER_DISPLAY_NAME, "
                                                                      + " DETAILS_ARG0, DETAILS_ARG1, DETAILS_ARG2, DETAILS_ARG3, "
                                                                      + " PREVIOUS_ATTEMPT, NOTIFICATION_DATE, MODULE_ID"
                                                                      + " FROM XY_NOTIFICATIONS"
                                                                      + " WHERE BEING_HELD_BY = ? "
                                                                      + "  ORDER BY "
                                                                      + ((p_subscriberPrincipalID==-1)?" SUBSCRIBER_PRINCIPAL_ID, ":"")
                                                                      + ((p_deliveryURL==null)?" DELIVERY_URL           , ":"")
                                                                      + ((p_resourceVirtualServer==0)?" VIRTUAL_SERVER         , ":"")
                                                                      + ((p_resourceFullPath==null)?" FULL_PATH              , ":"")
                                                                      + "  EVENT_DATE ASC "
                                                                      + "" );

            l_stmt.setInt(1, p_beingHeldBy);          

            l_rset = l_stmt.executeQuery();

            // On success the statement and result set are not closed here; they are handed to the
            // wrapper.
            l_result = p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);

            return l_result;
        } catch (SQLException l_sqe) {
            // Closes what was opened and rethrows; the rows claimed by the update keep their new
            // state and holder.
            try {
                if( l_rset != null ){ l_rset.close(); l_rset = null; }
                if( l_stmt != null ){ l_stmt.close(); l_stmt = null; }
            } catch(SQLException l_sqe2) { }

            throw new InternalException("EventHistorySql:193", l_sqe);
        }
    }

}
