/*
 * Subscription item that is delivered without aggregation. Both constructors pass every argument
 * through initNonAggregatedSubscriptionItem to initSubscription. getNotificationDate returns the
 * event time itself, so each event is due as soon as it happens. Unlike the multi-resource item,
 * this class stores no report frequency or offset and adds no validation of its own.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.sql.Timestamp;

public class NonAggregatedSubscriptionItem extends SubscriptionItem
{
    /**
     * Get the aggregation type of this subscription.
     */
    public int getAggregationType()
    {
        // Aggregation type 0 marks these items as not aggregated, unlike the value 2 used by
        // MultiResourceSubscriptionItem.
        return 0;
    }

    /**
     * Creates a new subscription with a freshly generated SubscriptionID. Generating the ID or
     * initializing the subscription can throw InternalException.
     */
    protected NonAggregatedSubscriptionItem(int p_subscriptionGroup,
                                            String p_subscriberPrincipalID,
                                            FileSystemEntry p_resource,
                                            int p_eventType,
                                            int p_deliveryType,
                                            Timestamp p_expirationDate,
                                            int p_moduleID)
        throws InternalException
    {
        initNonAggregatedSubscriptionItem(new SubscriptionID(),
                                          p_subscriptionGroup,
                                          p_subscriberPrincipalID,
                                          p_resource,
                                          p_eventType,
                                          p_deliveryType,
                                          p_expirationDate,
                                          p_moduleID);
    }

    /**
     * Builds an item around an existing SubscriptionID. Apart from the ID, it behaves exactly like
     * the constructor that generates one.
     */
    protected NonAggregatedSubscriptionItem(SubscriptionID p_subscriptionID,
                                            int p_subscriptionGroup,
                                            String p_subscriberPrincipalID,
                                            FileSystemEntry p_resource,
                                            int p_eventType,
                                            int p_deliveryType,
                                            Timestamp p_expirationDate,
                                            int p_moduleID)
        throws InternalException
    {
        initNonAggregatedSubscriptionItem(p_subscriptionID,
                                          p_subscriptionGroup,
                                          p_subscriberPrincipalID,
                                          p_resource,
                                          p_eventType,
                                          p_deliveryType,
                                          p_expirationDate,
                                          p_moduleID);
    }

    // notify immediately. no aggregation.
    protected Timestamp getNotificationDate(Timestamp p_eventTime)
    {
        // The event time is returned unchanged, with no rounding, offset or adjustment against the
        // current time, so a past event stays in the past.
        return p_eventTime;
    }

    /**
     * Only forwards to initSubscription. Any InternalException from there propagates to the
     * constructors.
     */
    private void initNonAggregatedSubscriptionItem(SubscriptionID p_subscriptionID,
                                                   int p_subscriptionGroup,
                                                   String p_subscriberPrincipalID,
                                                   FileSystemEntry p_resource,
                                                   int p_eventType,
                                                   int p_deliveryType,
                                                   Timestamp p_expirationDate,
                                                   int p_moduleID)
        throws InternalException
    {
        initSubscription(p_subscriptionID,
                         p_subscriptionGroup,
                         p_subscriberPrincipalID,
                         p_resource,
                         p_eventType,
                         p_deliveryType,
                         p_expirationDate,
                         p_moduleID);
    }

    static
    {
        // Registers this class's version string with ClassVersionCache when the class loads.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/NonAggregatedSubscriptionItem.java#21 $");
    }
}
