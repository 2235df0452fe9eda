/*
 * Stores, queries and updates file-system event notifications in the database, always through an
 * EventHistorySql implementation looked up on the context's base JDBC connection.
 * createNotifications turns one event and its matching subscriptions into push notification rows,
 * skipping subscribers who cannot read the entry. Delivery code then uses getKeys to get the
 * subscriber, delivery URL and virtual server groupings for an aggregation type, fetches each
 * group's rows with getSortedNotifications, and records the outcome with markAllFailed or
 * markAllDelivered. Subscriber principal IDs are stored as internal integers from the
 * "BRIDELIN_POOL" store and mapped back to principal IDs when rows are read. removeFailed and
 * unorphanNotifications open their own admin context and commit it, while the other methods work
 * inside the caller's context and leave committing to the caller.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEntryEvent;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.notification.sql.EventHistorySql;
import com.bridelin.util.InternalUsersUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.List;
import java.util.Vector;

public class EventHistory {
    static {
        // Runs once when the class is loaded, registering this class's identifier string with
        // ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/EventHistory.java#77 $");
    }

    /**
     * Key that getEventHistorySql passes to sqlClassLookup to obtain the EventHistorySql
     * implementation for a connection. Because it is a string literal, it does not change if the
     * class is renamed.
     */
    private static final String m_className = "com.bridelin.storageServer.notification.EventHistory";
    
    /**
       Remove all notifications for the given subscriber.
       @param p_principalID the principal ID of the subscriber
     */
    public static void deleteAllNotificationsFor(Context p_context, String p_principalID) throws InternalException {
        // Runs in the caller's context and commits nothing. Every failure, including the principal
        // ID conversion, is caught and logged below, so callers never get an exception from this
        // method even though InternalException is declared.
        try {
            JDBCConnection l_dbcon = getJDBCConnection(p_context);
            EventHistorySql l_sql = getEventHistorySql(l_dbcon);
            // Convert principalID to integer
            int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",
                                                                                 p_principalID,
                                                                                 l_dbcon);
            // Remove all notifications for this subscriber
            l_sql.deleteAllForSubscriber(l_dbcon, l_principal);
        }
        catch (Exception l_e) {
            // The string principal ID is logged, which is still available when the integer lookup
            // is the step that failed.
            Log.error("EventHistory:84", "Failed to remove notifications for " + p_principalID, l_e);
        }
    }

    /**
       Remove all notifications in a failure state
     */
    public static void removeFailed() throws InternalException {
        // Unlike the methods that take a Context, this one opens its own admin context, so the
        // delete is committed independently of any caller's transaction.
        Context l_context = null;
        // Enum value 1 is the same state that markAllFailed stores, both on the objects and in the
        // SQL call, so rows marked by that method are the ones this removes.
        String l_state = NotificationState.dbFromEnum(1);
        try {
            try {
                l_context = AdminUtil.getContextForAdmin("removeFailed");
                JDBCConnection l_dbcon = getJDBCConnection(l_context);
                EventHistorySql l_sql = getEventHistorySql(l_dbcon);
                l_sql.removeState(l_dbcon, l_state);
                // Setting the context to null after a successful commit is what stops the finally
                // block from rolling it back. If any earlier step throws, the context is still set
                // and is rolled back.
                l_context.commitContext();
                l_context = null;
            }
            finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        }
        catch (Exception l_e) {
            // The rollback has already run by the time this catch sees the exception. The error is
            // logged and swallowed, so the caller cannot tell whether anything was removed.
            Log.error("EventHistory:255", "Failed to remove notifications for state " + l_state, l_e);
        }
    }

    ////////////////////////////////////////////////////////////////
    //                                                            //
    //                    PROTECTED METHODS                       //
    //                                                            //
    ////////////////////////////////////////////////////////////////

    /**
       For the given event and subscription, create a corresponding notification in
       the database.  This method should not throw an exception.
       @param p_event the event
       @param p_subscription the set of subscription that correspond to this event
     */
    protected static void createNotifications(Context p_context,
                                              FileSystemEntryEvent p_event,
                                              EventDetails p_details,
                                              SubscriptionItem[] p_subscription)
        throws InternalException, BridelinException {
        // For each subscription
        //   create a notification
        for (int i = 0; i < p_subscription.length; i++) {
            // Each subscription gets its own try, so one failure is logged and the loop goes on
            // with the next subscription. Such failures include an unreadable subscriber name, a
            // non-push delivery type or a database error. An empty array does nothing, and all
            // writes use the caller's context.
            try {
                createNotification(p_context,
                                   p_event,
                                   p_details,
                                   p_subscription[i]);
            }
            catch (InternalException l_ie) {
                // InternalException is logged without its stack trace. This covers the exception
                // that createNotification throws for a non-push delivery type.
                Log.error("EventHistory:79", "Unable to create notification for " + p_subscription[i]);
            }
            catch (Exception l_e) {
                Log.error("EventHistory:80", "Unable to create notification for " + p_subscription[i], l_e);
            }
        }
    }

    /**
       Read the notifications in the database matching the given type and return them as an array of
       Notification objects.
       @param p_deliverer deliverer ID
       @param p_aggregationType the type of notification aggregation
       @return Notification objects for all notifications in the database in an attempted state
     */
    protected static Notification[] getSortedNotifications(Context p_context,
                                                           int p_deliverer,
                                                           int p_aggregationType,
                                                           Timestamp p_timestamp)
        throws InternalException {
        // The aggregation type string, state value 0, value 4 as the next state, the deliverer ID
        // and the timestamp are all passed unchanged to EventHistorySql, which decides how they
        // become SQL conditions.
        JDBCConnection l_dbcon = getJDBCConnection(p_context);
        EventHistorySql l_sql = getEventHistorySql(l_dbcon);
        String l_aggregationType = AggregationType.dbFromEnum(p_aggregationType);
        String l_state = NotificationState.dbFromEnum(0);
        String l_next = NotificationState.dbFromEnum(4);
        JDBCResultSetWrapper l_rset = null;
        Notification[] l_notification = null;
        try {
            l_rset = l_sql.getSortedNotifications(l_dbcon, l_aggregationType, l_state,
                                                  l_next, p_deliverer, p_timestamp);
            // Rows that fail to convert are dropped by instantiateNotifications, so the array can
            // be shorter than the result set.
            l_notification = instantiateNotifications(l_rset, p_context);
        }
        finally {
            // Closing in finally releases the cursor even when the query or the conversion throws.
            // In that case the exception still reaches the caller.
            if (l_rset != null) l_rset.close();
            l_rset = null;
        }
        Log.trace("EventHistory:141",
                  "Found " + l_notification.length + " notifications for aggregation " + l_aggregationType);
        return l_notification;
    }
    
    /**
       Returns an ordered list of notifications.
       @return Notification objects for all notifications with the given Key 
     */
    protected static Notification[] getSortedNotifications(Context p_context,
                                                           int p_deliverer,
                                                           AggregationKey p_key,
                                                           Timestamp p_timestamp) throws InternalException {
        Notification[] l_result = null;
        // Dispatches on the key's own aggregation type. The casts matter because Java picks an
        // overload by the static type of the argument: without them the call would resolve back to
        // this AggregationKey overload and recurse. A key that reports type 1 but is not a
        // PerResourceKey fails with ClassCastException.
        switch (p_key.aggregationType()) {
        case 1:
            l_result = getSortedNotifications(p_context, p_deliverer, (PerResourceKey) p_key, p_timestamp);
            break;
        case 2:
            l_result = getSortedNotifications(p_context, p_deliverer, (MultiResourceKey) p_key, p_timestamp);
            break;
        default:
            // Any other type is logged and null is returned, so callers must be ready for a null
            // array.
            Log.error("EventHistory:147", "Illegal aggregation type");
            break;
        }
        return l_result;
    }
    
    /**
       Read the keys from the database for all notification matching the given aggregation type
       @param p_aggregationType an aggregation type
       @return Key objects for all distinct push targets in the database among notifications that
       are in an attempted state
     */
    protected static AggregationKey[] getKeys(Context p_context,
                                              int p_aggregationType,
                                              Timestamp p_timestamp)
        throws InternalException {
        AggregationKey[] l_key = null;
        // Type 1 reads per-resource keys and type 2 reads multi-resource keys. Both pass state
        // value 0 and the timestamp to the SQL layer.
        switch (p_aggregationType) {
        case 1:
            l_key = getPerResourceKeys(p_context, p_aggregationType, p_timestamp);
            break;
        case 2:
            l_key = getMultiResourceKeys(p_context, p_aggregationType, p_timestamp);
            break;
        default:
            Log.error("EventHistory:166", "Illegal aggregation type");
            // Returning here skips the trace below, which would otherwise dereference the null
            // array.
            return null;
        }
        // Reached only for types 1 and 2, where instantiateKeys either throws or returns an array
        // that may be empty.
        Log.trace("EventHistory:182", 
                  "Found " + l_key.length + " notification keys for aggregation " + AggregationType.dbFromEnum(p_aggregationType));
        return l_key;
    }

    /**
       Mark all of the notifications in the given array as failed
       @param p_notifications an array of notifications that could not be delivered
    */
    protected static void markAllFailed(Context p_context, Notification[] p_notifications) throws InternalException {
        // Works in the caller's context and does not commit. The array is read at once, so a null
        // argument throws NullPointerException before any database work, while an empty array
        // still reaches the SQL call with no IDs.
        Log.trace("EventHistory:199", "Marking " + p_notifications.length + " notifications failed");
        JDBCConnection l_dbcon = getJDBCConnection(p_context);
        EventHistorySql l_sql = getEventHistorySql(l_dbcon);
        // Create an array of SequenceNumbers to mark as failed
        int[] l_notificationID = new int[p_notifications.length];
        Notification l_notification = null;
        // Each in-memory notification is set to state 1 and its failure count is increased, so the
        // objects agree with the failed state written below. For example, a notification entering
        // with 2 failures leaves with 3 in memory.
        for (int i = 0; i < p_notifications.length; i++) {
            l_notification = p_notifications[i];
            l_notification.m_state = 1;
            l_notification.m_failures++;
            // Sequence numbers are collected in the same order as the input array, one per
            // notification.
            l_notificationID[i] = l_notification.m_notificationID.getSequenceNumber();
        }
        // Mark them as failed
        l_sql.markAllFailed(l_dbcon, l_notificationID, NotificationState.dbFromEnum(1));
    }
    
    /**
       Mark all of the notifications in the given array as delivered
       @param p_notifications an array of notifications successfully delivered
    */
    protected static void markAllDelivered(Context p_context, Notification[] p_notifications) throws InternalException {
        // Mirrors markAllFailed with three differences: the state becomes 2, the failure count is
        // left alone, and the SQL method receives only the sequence numbers, with no state string.
        Log.trace("EventHistory:199", "Marking " + p_notifications.length + " notifications delivered");
        JDBCConnection l_dbcon = getJDBCConnection(p_context);
        EventHistorySql l_sql = getEventHistorySql(l_dbcon);
        // Create an array of SequenceNumbers to mark as delivered
        int[] l_notificationID = new int[p_notifications.length];
        Notification l_notification = null;
        for (int i = 0; i < p_notifications.length; i++) {
            l_notification = p_notifications[i];
            l_notification.m_state = 2;
            l_notificationID[i] = l_notification.m_notificationID.getSequenceNumber();
        }
        // Mark them as delivered
        l_sql.markAllDelivered(l_dbcon, l_notificationID);
    }


    /**
       Repair any notifications that have been orphaned.
       @param p_orphanedIfBefore the timestamp of the last delivery attempt 
       should occur before this timestamp for it to be orphaned
    */
    protected static void unorphanNotifications(Timestamp p_orphanedIfBefore) throws InternalException {
        // Like removeFailed, this opens and commits its own admin context, so the repair takes
        // effect whatever transaction a caller has open.
        Context l_context = null;

        try {
            try {
                l_context = AdminUtil.getContextForAdmin("UnorphanNotifications");
                // Value 4 is the one getSortedNotifications passes as its next state, and value 0
                // is the state the key and notification queries select. Both strings go to the SQL
                // layer together with the cutoff timestamp.
                String l_inProgressState = NotificationState.dbFromEnum(4);
                String l_nextState = NotificationState.dbFromEnum(0);

                JDBCConnection l_dbcon = getJDBCConnection(l_context);
                EventHistorySql l_sql = getEventHistorySql(l_dbcon);
                l_sql.unorphanNotifications(l_dbcon, p_orphanedIfBefore, l_inProgressState, l_nextState);

                // Committed and then set to null as in removeFailed. On any failure the finally
                // block rolls back, and the catch below logs without rethrowing.
                l_context.commitContext();
                l_context = null;
            }
            finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                }
            }
        }
        catch (Exception l_e) {
            Log.error("EventHistory:265", "Failed to unorphan notifications", l_e);
        }
    }

    ////////////////////////////////////////////////////////////////
    //                                                            //
    //                     PRIVATE METHODS                        //
    //                                                            //
    ////////////////////////////////////////////////////////////////

    private EventHistory() { }

    /**
       For the given event and subscription, create a corresponding notification in
       the database.
       @param p_event the event.
       @param p_subscription a subscription that corresponds to the event.
    */
    private static void createNotification(Context p_context,
                                           FileSystemEntryEvent p_event,
                                           EventDetails p_details,
                                           SubscriptionItem p_subscription) throws InternalException, BridelinException {
        // Copy the information out of the event object
        String l_resourceFullPath = p_event.getFileSystemEntryName();
        String l_subscriberPrincipalID = p_subscription.m_subscriberPrincipalID;
        // The subscriber is resolved through the internal users cache. If that yields null, the
        // language call in the next try throws, which is caught and turned into InternalException,
        // so the notification is abandoned.
        UserBase l_subscriber = InternalUsersUtil.findUserCached(l_subscriberPrincipalID);

        String l_subscriberDisplayName;
        try {
            // The display name is translated into the subscriber's own language code, and any
            // failure here aborts this subscription.
            String l_language = l_subscriber.getLanguageCode();
            l_subscriberDisplayName = l_subscriber.getTranslatedDisplayName(l_language);
        }
        catch (Exception l_e) {
            Log.error("EventHistory:220", "Unable to find subscriber name for " + l_subscriberPrincipalID);
            throw new InternalException("EventHistory:220", l_e);
        }
        // Skip this notification if the subscriber does not have read permission on the resource
        boolean l_entryIsReadable = false;
        // only use the current filesystementry if the event is not a deletedevent
        if (p_event instanceof FileSystemEntryDeletedEventImpl) {
            List<Integer> l_canReadPrincipals = ((FileSystemEntryDeletedEventImpl) p_event).getReadPrincipalIDs();
            String l_docstorename = ((FileSystemEntryDeletedEventImpl) p_event).getEventSourceDocumentStoreName();
            l_entryIsReadable = canRead(l_subscriber, l_canReadPrincipals, l_docstorename, p_context);
        }
        else {
            FileSystemEntry l_resource = null;
            // For a move, access is checked at the destination path. The notification still
            // records the entry name read from the event at the top of this method.
            if (p_event instanceof FileSystemEntryMovedEventImpl) {
                // With a move operation, the acl check is made on the newly-moved-to file / folder
                l_resource = FileSystem.findEntry(p_event.getVirtualServer(),
                                                  ((FileSystemEntryMovedEventImpl) p_event).getToName(),
                                                  false,
                                                  p_context);
            }
            else {
                l_resource = FileSystem.findEntry(p_event.getVirtualServer(),
                                                  p_event.getFileSystemEntryName(),
                                                  false,
                                                  p_context);
            }
            // A missing entry ends this subscription quietly, with only a trace message and no
            // notification row.
            if (l_resource == null) {
                // The entry could not be found any more, so there is nothing to notify about
                Log.trace("EventHistory:343",
                          "Resource " + p_event.getFileSystemEntryName() + " could not be found when processing notification event.");
                return;
            }
            else {
                // Permission is checked for the subscriber, not for the user who caused the event.
                l_entryIsReadable = p_context.isEntryReadable(l_resource, l_subscriber);
            }
        }
        // Unreadable entries are skipped with a trace message rather than an exception, so
        // createNotifications logs nothing for them.
        if (!l_entryIsReadable) {
            Log.trace("EventHistory:228",
                      "Subscriber " + l_subscriberDisplayName + " lacks read permission on " + l_resourceFullPath);
            return;
        }
        String l_eventUserPrincipalID = p_event.getEventUserPrincipalID();
        Principal l_user = null;
        try {
            // A missing or unresolvable event user does not stop the notification; it only changes
            // the display name stored.
            l_user = PrincipalManager.findPrincipal(l_eventUserPrincipalID);
            if (l_user == null) {
                Log.error("EventHistory:226", "Unable to find user information");
            }
        }
        catch (BridelinException l_xe) {
            // The lookup exception is swallowed and logged at info level. l_user stays null, so
            // the principal ID fallback below applies.
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
            Log.info("EventHistory:231", "Unable to obtain user information");
        }
        // Fall back to the principal ID when the user could not be found
        String l_userDisplayName = l_eventUserPrincipalID;
        // The event user's name is translated into the subscriber's language, not the event
        // user's.
        if (l_user != null) {
            String l_language = l_subscriber.getLanguageCode();
            l_userDisplayName = l_user.getTranslatedDisplayName(l_language);
        }

        Timestamp l_eventDate = p_event.getEventDate();
        int l_deliveryType = p_subscription.m_deliveryType;
        // Find the language to use for the notification
        String l_subscriberLanguage = null;
        try {
            // The language is read a second time so that a failure here is swallowed instead of
            // aborting. A null or empty result then falls back to the default language.
            l_subscriberLanguage = l_subscriber.getLanguageCode();
        }
        catch (Exception l_e) {
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
        }
        if (l_subscriberLanguage == null || l_subscriberLanguage.length() == 0) {
            l_subscriberLanguage = Parameters.getDefaultLanguage();
        }
        // Figure out the notification date
        Timestamp l_notificationDate = p_subscription.getNotificationDate(l_eventDate);
        // Generate the destination URL for outgoing notifications
        URL l_deliveryURL = null;
        try {
            // The URL is built from the delivery type and the subscriber. A malformed URL skips
            // this subscription with an info message instead of throwing.
            l_deliveryURL = DeliveryMethod.newDeliveryURL(l_deliveryType, l_subscriber);
        }
        catch (MalformedURLException l_murle) {
            // Log and throw away the event as we can't create the URL
            Log.info("EventHistory:256", "Unable to construct URL for user " + l_subscriberDisplayName);
            return;
        }
        // Create the notification
        Notification l_notification = null;
        // Only push delivery types produce a notification. Any other type falls through to the
        // InternalException at the end, which createNotifications logs before moving on.
        if (DeliveryMethod.isPushDeliveryMethod(l_deliveryType)) {
            // The cast to VirtualServerImpl supplies the numeric server ID stored with the row.
            // newPushNotification both builds and saves the notification.
            l_notification = newPushNotification(p_context,
                                                 l_eventDate,
                                                 l_subscriberPrincipalID, l_subscriberDisplayName,
                                                 l_subscriberLanguage,
                                                 ((VirtualServerImpl) p_event.getVirtualServer()).getID(),
                                                 l_resourceFullPath,
                                                 p_subscription.m_eventType,
                                                 l_deliveryType,
                                                 l_deliveryURL,
                                                 p_subscription.getAggregationType(),
                                                 l_userDisplayName,
                                                 p_details,
                                                 l_notificationDate,
                                                 p_subscription.getModuleID());
            Log.trace("EventHistory:270", "Created notification: " + l_notification);
            return;
        }
        throw new InternalException("EventHistory:273");
    }

    private static PushNotification newPushNotification(Context p_context,
                                                        Timestamp p_eventDate, 
                                                        String p_subscriberPrincipalID, 
                                                        String p_subscriberDisplayName,
                                                        String p_subscriberLanguage,
                                                        int p_resourceVirtualServer,
                                                        String p_resourceFullPath,
                                                        int p_eventType,
                                                        int p_deliveryType,
                                                        URL p_deliveryURL,
                                                        int p_aggregationType,
                                                        String p_userDisplayName,
                                                        EventDetails p_details,
                                                        Timestamp p_notificationDate,
                                                        int p_moduleID)
        throws InternalException {
        // The object is built in memory first and then written through the same context. If saving
        // throws, the object is discarded and the exception propagates.
        PushNotification l_notification = new PushNotification(p_eventDate,
                                                               p_subscriberPrincipalID,
                                                               p_subscriberDisplayName,
                                                               p_subscriberLanguage,
                                                               p_resourceVirtualServer,
                                                               p_resourceFullPath,
                                                               p_eventType,
                                                               p_deliveryType,
                                                               p_deliveryURL,
                                                               p_aggregationType,
                                                               p_userDisplayName,
                                                               p_details,
                                                               p_notificationDate,
                                                               p_moduleID);
        savePushNotification(p_context, l_notification);
        return l_notification;
    }

    private static void savePushNotification(Context p_context, PushNotification p_notification) throws InternalException {
        // Enum fields are converted to their database strings before the insert. When rows are
        // read back, instantiateNotification passes these same strings into the PushNotification
        // constructor.
        String l_eventType = EventType.dbFromEnum(p_notification.m_eventType);
        String l_deliveryType = DeliveryType.dbFromEnum(p_notification.m_deliveryType);
        String l_state = NotificationState.dbFromEnum(p_notification.m_state);
        String l_notificationType = AggregationType.dbFromEnum(p_notification.m_aggregationType);
        JDBCConnection l_dbcon = getJDBCConnection(p_context);
        EventHistorySql l_sql = getEventHistorySql(l_dbcon);
        // The subscriber row uses the internal ID from "BRIDELIN_POOL", the same store that the key
        // and notification readers map back from.
        int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",
                                                                          p_notification.m_subscriberPrincipalID,
                                                                          l_dbcon);
        try {
            // The argument order must match EventHistorySql.addNotification, and
            // instantiateNotification reads the columns back in the same field order, so adding a
            // field means changing both. Exactly four detail slots, indexes 0 to 3, are stored
            // from the details object.
            l_sql.addNotification(l_dbcon,
                                  p_notification.m_notificationID.getSequenceNumber(),
                                  p_notification.m_eventDate,
                                  l_principal,
                                  p_notification.m_subscriberDisplayName,
                                  p_notification.m_subscriberLanguage,
                                  p_notification.m_resourceVirtualServer,
                                  p_notification.m_resourceFullPath,
                                  l_eventType, 
                                  l_deliveryType,
                                  p_notification.m_deliveryURL.toString(),
                                  l_notificationType,
                                  l_state,
                                  p_notification.m_failures,
                                  p_notification.m_userDisplayName,
                                  p_notification.m_details.get(0),
                                  p_notification.m_details.get(1),
                                  p_notification.m_details.get(2),
                                  p_notification.m_details.get(3),
                                  p_notification.m_previousAttempt,
                                  p_notification.m_notificationDate,
                                  p_notification.m_moduleID);
        }
        catch (InternalException l_ie) {
            // The notification is logged for context and the original exception is rethrown
            // unchanged.
            Log.error("EventHistory:336", "Failed to add notification: " + p_notification);
            throw l_ie;
        }
    }

    /**
     * Follows the same steps as getPerResourceKeys but calls the multi-resource query. Both pass
     * the aggregation type string, state value 0 and the timestamp to the SQL layer.
     */
    private static AggregationKey[] getMultiResourceKeys(Context p_context, int p_aggregationType, Timestamp p_timestamp)
        throws InternalException {
        JDBCConnection l_dbcon = getJDBCConnection(p_context);
        EventHistorySql l_sql = getEventHistorySql(l_dbcon);
        String l_aggregationType = AggregationType.dbFromEnum(p_aggregationType);
        String l_state = NotificationState.dbFromEnum(0);
        JDBCResultSetWrapper l_rset = null;
        AggregationKey[] l_key;
        try {
            l_rset = l_sql.getMultiResourceKeys(l_dbcon, l_aggregationType, l_state, p_timestamp);
            l_key = instantiateKeys(l_rset, p_aggregationType, p_context);
        }
        finally {
            // The cursor is closed in finally whether or not the conversion succeeded. Any
            // exception then propagates to getKeys.
            if (l_rset != null) l_rset.close();

        }
        return l_key;
    }

    /**
     * Reads the key rows for per-resource aggregation. The result set is closed in finally, and
     * query exceptions propagate.
     */
    private static AggregationKey[] getPerResourceKeys(Context p_context, int p_aggregationType, Timestamp p_timestamp)
        throws InternalException {
        JDBCConnection l_dbcon = getJDBCConnection(p_context);
        EventHistorySql l_sql = getEventHistorySql(l_dbcon);
        String l_aggregationType = AggregationType.dbFromEnum(p_aggregationType);
        String l_state = NotificationState.dbFromEnum(0);
        JDBCResultSetWrapper l_rset = null;
        AggregationKey[] l_key;
        try {
            l_rset = l_sql.getPerResourceKeys(l_dbcon, l_aggregationType, l_state, p_timestamp);
            l_key = instantiateKeys(l_rset, p_aggregationType, p_context);
        }
        finally {
            if (l_rset != null) l_rset.close();
        }
        return l_key;
    }

    /**
     * Keys are gathered in a raw Vector. An exception from next() ends the loop and keeps the keys
     * read so far, while a failure on one row skips only that row. For example, 3 rows where the
     * second holds a malformed URL yield a 2-element array.
     */
    private static AggregationKey[] instantiateKeys(JDBCResultSetWrapper p_rset, int p_aggregationType, Context p_context) {
        // For each row in the result set
        //   create a Key object
        Vector l_key = new Vector();
        while (true) {
            try {
                if (!p_rset.next()) break; // At end of result set
            }
            catch (InternalException l_ie) {
                Log.error("EventHistory:418", "Unable to instantiate keys");
                break;
            }
            try {
                AggregationKey l_n = instantiateKey(p_rset, p_aggregationType, p_context);
                l_key.add(l_n);
            }
            catch (InternalException l_ie) {
                Log.error("EventHistory:426", "Unable to instantiate key");
            }
        }
        // Create an array of Key on behalf of the caller
        AggregationKey[] l_result = null;
        // The array is created with the concrete key type, so toArray returns a PerResourceKey[]
        // or a MultiResourceKey[]. An unknown type is rejected by instantiateKey on the first row,
        // because IllegalArgumentException is not caught in the loop, or here if the result set
        // was empty.
        switch (p_aggregationType) {
        case 1:
            l_result = new PerResourceKey[l_key.size()];
            break;
        case 2:
            l_result = new MultiResourceKey[l_key.size()];
            break;
        default:
            throw new IllegalArgumentException("EventHistory:439");
        }
        l_result = (AggregationKey[]) l_key.toArray(l_result);
        return l_result;
    }

    /**
     * Both aggregation types read the same three columns: the internal subscriber ID, mapped back
     * to a principal ID through "BRIDELIN_POOL"; the delivery URL string; and the virtual server
     * number. Only the key class created below differs.
     */
    private static AggregationKey instantiateKey(JDBCResultSetWrapper p_rset, int p_aggregationType, Context p_context)
        throws InternalException {
        // For the current row in the result set
        AggregationKey l_key = null;
        String l_subscriberPrincipalID = null;
        String l_deliveryURL = null;
        URL l_url = null;
        int l_virtualServer = 0;
        // Fetch row from cursor
        switch (p_aggregationType) {
        case 1:
            l_subscriberPrincipalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", p_rset.getInt(1), p_context).getPrincipalID();
            l_deliveryURL = p_rset.getString(2);
            l_virtualServer = p_rset.getInt(3);
            break;
        case 2:
            l_subscriberPrincipalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", p_rset.getInt(1), p_context).getPrincipalID();
            l_deliveryURL = p_rset.getString(2);
            l_virtualServer = p_rset.getInt(3);
            break;
        default:
            throw new IllegalArgumentException("EventHistory:450");
        }
        // Create an URL object based on the URLString retrieved from the database
        try {
            // A malformed stored URL becomes InternalException, which instantiateKeys logs before
            // skipping the row.
            l_url = new URL(l_deliveryURL);
        }
        catch (MalformedURLException l_murle) {
            Log.error("EventHistory:459", "Unable to construct URL " + l_deliveryURL);
            throw new InternalException("EventHistory:459");
        }
        // Create the key for the aggregation type
        switch (p_aggregationType) {
        case 1:
            l_key = new PerResourceKey(l_subscriberPrincipalID, l_url, l_virtualServer);
            break;
        case 2:
            l_key = new MultiResourceKey(l_subscriberPrincipalID, l_url, l_virtualServer);
            break;
        default:
            throw new IllegalArgumentException("EventHistory:471");
        }
        return l_key;
    }

    /**
     * Fetches the rows for one multi-resource key. The key's principal ID is converted back to the
     * same internal integer that savePushNotification stored, and together with the key's URL
     * string and virtual server it narrows the query.
     */
    private static Notification[] getSortedNotifications(Context p_context,
                                                         int p_deliverer,
                                                         MultiResourceKey p_key,
                                                         Timestamp p_timestamp)
        throws InternalException {
        JDBCConnection l_dbcon = getJDBCConnection(p_context);
        EventHistorySql l_sql = getEventHistorySql(l_dbcon);
        String l_aggregationType = AggregationType.dbFromEnum(p_key.aggregationType());
        String l_state = NotificationState.dbFromEnum(0);
        String l_next = NotificationState.dbFromEnum(4);
        int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",
                                                                          p_key.m_subscriberPrincipalID,
                                                                          l_dbcon);
        JDBCResultSetWrapper l_rset = null;
        Notification[] l_notification = null;
        try {
            l_rset = l_sql.getSortedNotifications(l_dbcon,
                                                  l_aggregationType,
                                                  l_state,
                                                  l_principal,
                                                  p_key.m_deliveryURL.toString(),
                                                  p_key.m_virtualServer,
                                                  l_next,
                                                  p_deliverer,
                                                  p_timestamp);
            l_notification = instantiateNotifications(l_rset, p_context);
        }
        catch (InternalException l_ie) {
            Log.error("EventHistory:430", "Failure getting notifications");
            throw l_ie;
        }
        finally {
            if (l_rset != null) l_rset.close();
            l_rset = null;
        }
        Log.trace("EventHistory:437",
                  "Found " + l_notification.length + " notifications for " + l_aggregationType);
        return l_notification;
    }

    /**
     * Runs the same query as the multi-resource variant but for a PerResourceKey. A failure
     * propagates without the extra log line.
     */
    private static Notification[] getSortedNotifications(Context p_context,
                                                         int p_deliverer,
                                                         PerResourceKey p_key,
                                                         Timestamp p_timestamp)
        throws InternalException {
        JDBCConnection l_dbcon = getJDBCConnection(p_context);
        EventHistorySql l_sql = getEventHistorySql(l_dbcon);
        String l_aggregationType = AggregationType.dbFromEnum(p_key.aggregationType());
        String l_state = NotificationState.dbFromEnum(0);
        String l_next = NotificationState.dbFromEnum(4);
        int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL",
                                                                          p_key.m_subscriberPrincipalID,
                                                                          l_dbcon);
        JDBCResultSetWrapper l_rset = null;
        Notification[] l_notification = null;
        try {
            l_rset = l_sql.getSortedNotifications(l_dbcon,
                                                  l_aggregationType,
                                                  l_state,
                                                  l_principal,
                                                  p_key.m_deliveryURL.toString(),
                                                  p_key.m_virtualServer,
                                                  l_next,
                                                  p_deliverer,
                                                  p_timestamp);
            l_notification = instantiateNotifications(l_rset, p_context);
        }
        finally {
            if (l_rset != null) l_rset.close();
            l_rset = null;
        }
        Log.trace("EventHistory:463",
                  "Found " + l_notification.length + " notifications for aggregation " + l_aggregationType);
        return l_notification;
    }

    /**
     * NotificationVector collects rows under the same rules as instantiateKeys. A cursor error
     * stops reading and keeps what was already read, and a bad row is dropped.
     */
    private static Notification[] instantiateNotifications(JDBCResultSetWrapper p_rset, Context p_context) {
        // For each row in the result set
        //   create a Notification object
        NotificationVector l_notification = new NotificationVector();
        while (true) {
            try {
                if (!p_rset.next()) break; // At end of result set
            }
            catch (InternalException l_ie) {
                Log.error("EventHistory:416", "Unable to instantiate notifications");
                break;
            }
            try {
                Notification l_n = instantiateNotification(p_rset, p_context);
                l_notification.add(l_n);
            }
            catch (InternalException l_ie) {
                Log.error("EventHistory:424", "Unable to instantiate notification");
            }
        }
        // Create an array of Notification on behalf of the caller
        return l_notification.toArray(new Notification[0]);
    }

    /**
     * Columns are read by position 1 to 21 and must match the select list of the SQL layer's
     * query. Column 3 is the internal subscriber ID, mapped back through "BRIDELIN_POOL" just as
     * savePushNotification mapped it forward.
     */
    private static Notification instantiateNotification(JDBCResultSetWrapper p_rset, Context p_context) throws InternalException {
        // For the current row in the result set
        int l_notificationID = p_rset.getInt(1);
        Timestamp l_eventDate = p_rset.getTimestamp(2);
        String l_subscriberID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", p_rset.getInt(3), p_context).getPrincipalID();
        String l_subscriberName = p_rset.getString(4);
        String l_subscriberLanguage = p_rset.getString(5);
        int l_virtualServer = p_rset.getInt(6);
        String l_resourceFullPath = p_rset.getString(7);
        String l_eventType = p_rset.getString(8);
        String l_deliveryType = p_rset.getString(9);
        String l_deliveryURL = p_rset.getString(10);
        String l_aggregationType = p_rset.getString(11);
        String l_state = p_rset.getString(12);
        int l_failures = p_rset.getInt(13);
        String l_userDisplayName = p_rset.getString(14);
        String l_detail0 = p_rset.getString(15);
        String l_detail1 = p_rset.getString(16);
        String l_detail2 = p_rset.getString(17);
        String l_detail3 = p_rset.getString(18);
        Timestamp l_previousAttempt = p_rset.getTimestamp(19);
        Timestamp l_notificationDate = p_rset.getTimestamp(20);
        int l_moduleID = p_rset.getInt(21);
        // Construct the Notification object
        try {
            // This constructor takes the database strings for event type, delivery type,
            // aggregation type and state, plus the URL string. It can throw MalformedURLException,
            // which is wrapped here so that instantiateNotifications drops only this row.
            Notification l_notification = new PushNotification(l_notificationID,
                                                               l_eventDate,
                                                               l_subscriberID,
                                                               l_subscriberName,
                                                               l_subscriberLanguage,
                                                               l_virtualServer,
                                                               l_resourceFullPath,
                                                               l_eventType,
                                                               l_deliveryType,
                                                               l_deliveryURL,
                                                               l_aggregationType, 
                                                               l_state,
                                                               l_failures,
                                                               l_userDisplayName,
                                                               l_detail0,
                                                               l_detail1, 
                                                               l_detail2, 
                                                               l_detail3,
                                                               l_previousAttempt,
                                                               l_notificationDate,
                                                               l_moduleID);
            return l_notification;
        }
        catch (MalformedURLException l_murle) {
            Log.error("EventHistory:474", "Unable to create URL " + l_deliveryURL);
            throw new InternalException("EventHistory:475", l_murle);
        }
    }

    /**
     * The context must be a ContextImpl, or the cast throws ClassCastException.
     * StorageServerException is wrapped so that callers only handle InternalException.
     */
    private static JDBCConnection getJDBCConnection(Context p_context) throws InternalException {
        try {
            JDBCConnection l_dbcon = ((ContextImpl) p_context).getBaseDBConnection();
            return l_dbcon;
        }
        catch (StorageServerException l_sse) {
            throw new InternalException("EventHistory:330", l_sse);
        }
    }
    
    /**
     * The connection maps m_className to an SQL implementation object. A result of any other type
     * fails the cast with ClassCastException.
     */
    private static EventHistorySql getEventHistorySql(JDBCConnection l_dbcon) throws InternalException {
        Object l_sql;
        l_sql = l_dbcon.sqlClassLookup(EventHistory.m_className);
        return (EventHistorySql) l_sql;
    }

    /**
     * Decides access for a deleted entry from the reader IDs captured on the event. It tries, in
     * order: the principal's own ID, ALL_PRINCIPALS@PUBLIC, AUTHENTICATED@PUBLIC for anyone but
     * the unauthenticated principal, super user group membership, and then each of the user's
     * groups. The first match returns true.
     */
    private static boolean canRead(Principal p_principal,
                                   List<Integer> p_readPrincipalIDs,
                                   String p_docstoreName,
                                   Context p_context)
        throws BridelinException {
        // figures out if a subscriber can read an entry from the principal IDs that had read access
        String l_principalID = null;
        // A null principal is checked under NO_USER@PUBLIC. null is not an instance of UserBase,
        // so the group step is skipped for it.
        if (p_principal == null) {
            // special case for public 
            l_principalID = "NO_USER@PUBLIC";
        }
        else {
            l_principalID = p_principal.getPrincipalID();
        }
        // try with the user's own name 
        int l_internalID = PrincipalIDCache.getInternalPrincipalIDNoCreate(p_docstoreName, l_principalID, p_context);
        if (p_readPrincipalIDs.contains(l_internalID)) {
            return true; // user is one of the principals with read access
        }
        // try with all_principals@public
        l_internalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_docstoreName, "ALL_PRINCIPALS@PUBLIC", p_context);
        if (p_readPrincipalIDs.contains(l_internalID)) {
            return true; // all_principals@PUBLIC has read access
        }
        if (!l_principalID.equals(PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID)) {
            l_internalID = PrincipalIDCache.getInternalPrincipalIDNoPrincipal(p_docstoreName, "AUTHENTICATED@PUBLIC", p_context);
            if (p_readPrincipalIDs.contains(l_internalID)) {
                return true; // authenticated users have read access
            }
        }
        // see if the user is a super user and try doing a search under each of the user's groups for a match
        if (p_principal instanceof UserBase) {
            String l_strSuperPrincipalID = Parameters.getSuperUserGroupPrincipalID();
            UserBase l_user = (UserBase) p_principal;
            String[] l_groups = PrincipalManager.getGroupMembership(l_user);
            // Worked example: readers are [12, 40], the subscriber maps to 7, and the user's
            // groups map to 31 and 40. The first three checks fail, and the loop returns true on
            // the second group. Membership in the super user group returns true without consulting
            // the list.
            for (int i = 0; i < l_groups.length; i++) {
                String l_group = l_groups[i];
                if (l_group.equals(l_strSuperPrincipalID)) { // member of the super user group
                    return true;
                }
                // check whether the group has read access
                l_internalID = PrincipalIDCache.getInternalPrincipalIDNoCreate(p_docstoreName, l_group, p_context);
                if (p_readPrincipalIDs.contains( l_internalID )) {
                    return true;
                }
            }
        }
        // none of the subscriber's principals has read access
        return false;
    }
}
