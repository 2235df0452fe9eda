package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;

import java.net.URL;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * Manages delivery of the event service notifications to interested parties.
 */
public class Deliverer extends NotificationPeriodicDaemonThread {
   static{
	   ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/notification/Deliverer.java,v 51.1 2005/11/15 02:06:50 cdeveloper Exp $");
     // The singleton is built in the static block; getInstance fails loudly if it is called while
     // this class is still initialising.
     m_singleton = new Deliverer();
   }

   /**
    * Gets the single instance of the Deliverer.
    */
   public static Deliverer getInstance() {
     if (m_singleton == null) {
       throw new NullPointerException("probable circular dependency");
     }
     return m_singleton;
   }

   /**
    * Returns the next number of the deliverer sequence; each number is handed out once.
    */
   public static int getNextNumberInSequence() throws InternalException {
     return SequenceGenerator.getNextval("xy_deliverer");
   }

   /**
    * performAction delegates to deliver to perform the
    * work of notifying consumers.
    */
   protected void performAction() {
     deliver();
   }

   /**
    * Millisecond interval of deliver thread; 2 minutes
    */
   protected long getInitialPeriodicRunIntervalMillis() {
     // 2 * 60 * 1000 = 120000 ms.
     return 2 * 60 * 1000;
   }
   

   /**
    * The single-thread runner method.  It calls private static methods
    * in this class to do the hard work of marking notices handled.
    */
   private void deliver() {
     // Each aggregation type runs in its own admin context, so a failure in one type does not stop
     // the others.
     deliver(AggregationType.NO_AGGREGATION);
     deliver(AggregationType.PER_RESOURCE_AGGREGATION);
     deliver(AggregationType.MULTI_RESOURCE_AGGREGATION);
   }


   private void deliver(final int p_aggregationType) {
     final NotificationVector l_failed = new NotificationVector();
     final NotificationVector l_sent = new NotificationVector();
     Notification[] l_notification = null;
     Context l_context = null;
     try {
       l_context = AdminUtil.getContextForAdmin("Notification Deliverer");
       try {
         switch (p_aggregationType) {
           case AggregationType.NO_AGGREGATION:
             deliverNonAggregated(l_context, l_failed, l_sent);
             break;
           case AggregationType.PER_RESOURCE_AGGREGATION:
             deliverAggregatedPerResource(l_context, l_failed, l_sent);
             break;
           case AggregationType.MULTI_RESOURCE_AGGREGATION:
             deliverAggregatedMultiResource(l_context, l_failed, l_sent);
             break;
         }
         // Delivered and failed notifications are marked in the outer context, which is committed
         // once, after both markings.
         if (l_sent.size() > 0) { // did some sending
            l_notification = l_sent.toArray(new Notification[0]);
            try {
              Log.trace("Deliverer:113", "Marking " + l_notification.length + " notifications delivered");
              EventHistory.markAllDelivered(l_context, l_notification);
            } catch (InternalException l_ie) {
              Log.error("Deliverer:114", "Failed to mark notifications delivered");
            }
         }
         if (l_failed.size() > 0) { // did some failing
            l_notification = l_failed.toArray(new Notification[0]);
            try {
              Log.trace("Deliverer:118", "Marking " + l_notification.length + " notifications failed");
              for (int i = 0; i < l_failed.size(); i++) {
                Log.info("Deliverer:120", "Failed to notify " + l_notification[i].m_deliveryURL);
              }
              EventHistory.markAllFailed(l_context, l_notification);
            } catch (InternalException l_ie) {
              Log.error("Deliverer:119", "Failed to mark notifications failed");
            }
         }
         // Setting the context to null after commit keeps the finally block from rolling it back.
         l_context.commitContext();
         l_context = null;
       } finally {
         if (l_context != null) {
           l_context.rollbackContext();
         }
       }
     } catch (Exception l_e) {
       Log.error("Deliverer:123", "Failed to deliver notifications", l_e);
     }
   }

   /**
    * Retrieves and attempts to send all of the sorted notifications that
    * have not yet been delivered.
    * @param ~p_context a context used for the duration of this transaction
    * @param ~p_failed the NotificationVector that will be populated with all delivery failures
    * @param p_sent a NotificationVector for storing all notifications successfully sent
    */
   private static void deliverNonAggregated(Context p_context, final NotificationVector p_failed, final NotificationVector p_sent) {
     // First change the unDelivered notifications so other threads don't pick them up.
     // Then get those notifications.
     Notification[] l_notification = null;
     try{
       try {
         // Each run takes a new deliverer number so that the rows claimed by
         // getSortedNotifications belong to this run alone.
         int l_deliverer = SequenceGenerator.getNextval("xy_deliverer");
         l_notification = EventHistory.getSortedNotifications(p_context, l_deliverer, AggregationType.NO_AGGREGATION, new Timestamp(System.currentTimeMillis()));
         // The claim is committed before any sending starts; the caller's context is not reused
         // afterwards.
         p_context.commitContext();
         p_context = null;
       }finally{
         if(p_context != null){
           p_context.rollbackContext();
         }
       }
     } catch (Exception l_e) {
       Log.error("Deliverer:165", "Unable to get sorted notifications");
       return;
     }
     URL l_deliveryURL = null;
     DeliveryMethod l_action = null;
     // Each notification is sent on its own, so one bad URL fails only its own notification.
     for (int i = 0; i < l_notification.length; ++i) {
       // Deliver each notification on its own
       l_deliveryURL = l_notification[i].m_deliveryURL;
       try {
         l_action = DeliveryMethod.newDeliveryMethod(l_deliveryURL);
         l_action.add(l_notification[i]);
         l_action.performDelivery();
         p_sent.add(l_notification[i]);
       } catch (Exception l_e) {
         Log.trace("Deliverer:144", "Unable to deliver" + l_e);
         p_failed.add(l_notification[i]);
       }
     }
   }

   /**
    * Retrieves and attempts to send aggregated per resource notifications.
    * @param ~p_context a context used for the duration of this transaction
    * @param ~p_failed the NotificationVector that will be populated with all delivery failures
    * @param p_sent a NotificationVector for storing all notifications successfully sent
    */
   private static void deliverAggregatedPerResource(final Context p_context, final NotificationVector p_failed, final NotificationVector p_sent) {
     deliverAggregated(p_context, p_failed, p_sent, AggregationType.PER_RESOURCE_AGGREGATION);
   }

   /**
    * Retrieves and attempts to send aggregated multiple resource notifications.
    * @param ~p_context a context used for the duration of this transaction
    * @param ~p_failed the NotificationVector that will be populated with all delivery failures
    * @param p_sent a NotificationVector for storing all notifications successfully sent
    */
   private static void deliverAggregatedMultiResource(final Context p_context, final NotificationVector p_failed, final NotificationVector p_sent) {
     deliverAggregated(p_context, p_failed, p_sent, AggregationType.MULTI_RESOURCE_AGGREGATION);
   }

   /**
    * Retrieves and attempts to send aggregated notifications of the given aggregation type.
    * @param ~p_context a context used for the duration of this transaction
    * @param ~p_failed the NotificationVector that will be populated with all delivery failures
    * @param ~p_sent a NotificationVector for storing all notifications successfully sent
    */
   private static void deliverAggregated(Context p_context, final NotificationVector p_failed, final NotificationVector p_sent, final int p_aggregationType) {
     AggregationKey[] l_key = null;
     try {
       try{
         // The keys are read and then rolled back every time; the same context is passed on and
         // reused for each key below.
         l_key = EventHistory.getKeys(p_context, p_aggregationType, new Timestamp(System.currentTimeMillis()));
       }finally{
         if(p_context != null){
           p_context.rollbackContext();
         }
       }
     } catch (Exception l_e) {
       Log.error("Deliverer:212", "Unable to get sorted notification keys");
       return;
     }
     // When no key is found, nothing is sent.
     if (l_key == null || l_key.length == 0) return;

     // Now, do same thing but aggregate by aggregation keys
     for (int k = 0; k < l_key.length; ++k) {
       deliverAggregated(p_context, p_failed, p_sent, l_key[k]);
     }
   }

   /**
    * Retrieves and attempts to send the notifications selected by an aggregation key.
    * @param ~p_context a context used for the duration of this transaction
    * @param ~p_failed the NotificationVector that will be populated with all delivery failures
    * @param ~p_sent a NotificationVector for storing all notifications successfully sent
    * @param p_key the aggregation key for selecting notifications to send.
    */
   private static void deliverAggregated(Context p_context, final NotificationVector p_failed, final NotificationVector p_sent, final AggregationKey p_key) {
     // First change the unDelivered notifications so other threads don't pick them up.
     // Then get those notifications.
     Notification[] l_notification = null;
     URL l_deliveryURL = p_key.m_deliveryURL;
     DeliveryMethod l_action = null;
     try {
       // The delivery method is resolved before any notifications are claimed, so an unknown URL
       // leaves the rows unclaimed.
       l_action = DeliveryMethod.newDeliveryMethod(l_deliveryURL);
     } catch (Exception l_e) {
       Log.error("Deliverer:218", "Unable to get delivery method for " + l_deliveryURL);
       return;
     }
     try {
       try {
         int l_deliverer = SequenceGenerator.getNextval("xy_deliverer");
         l_notification = EventHistory.getSortedNotifications(p_context, l_deliverer, p_key, new Timestamp(System.currentTimeMillis()));
         // Committing here nulls only the local copy; the caller keeps its reference to this same
         // context for the next key.
         p_context.commitContext();
         p_context = null;
       } finally {
         if (p_context != null) {
           p_context.rollbackContext();
         }
       }
     } catch (Exception l_e) {
       Log.error("Deliverer:233", "Unable to get sorted notifications", l_e);
       return;
     }
     if (l_notification == null || l_notification.length == 0) return;
     l_action.addAll(l_notification);
     try {
       // All notifications for a key go out in one delivery, so they succeed or fail together.
       l_action.performDelivery();
       p_sent.addAll(Arrays.asList(l_notification));
     } catch (Exception l_e) {
       Log.trace("Deliverer:200", "Unable to deliver" + l_e);
       p_failed.addAll(Arrays.asList(l_notification));
     }
   }

   private static Deliverer m_singleton;
   private Deliverer() {
     super("Deliverer");
   }
}
