package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.SubscriptionItem;

import java.sql.Timestamp;

/**
 * Notification subscription that notifies when a change is made to the
 * comment on a particular resource.
 * 
 * @see Subscription
 */
public final class ResourceCommentChangedSubscriptionImpl extends SubscriptionImpl
{

    /**
     * Creates an <code>ResourceCommentChangedSubscriptionImpl</code> instance.
     * 
     * @param p_subscriberPrincipalID the internal principal id of the subscriber
     * @param p_resource the subscription resource
     * @param p_notificationType bitmask for selecting notification methods
     * @param p_expirationDate when the subscription will expire
     * @param p_context security context
     * 
     * @throws InternalException fails to create subscription
     */
    public static Subscription create(String p_subscriberPrincipalID,
                                      FileSystemEntry p_resource,
                                      int p_notificationType,
                                      Timestamp p_expirationDate,
                                      Context p_context)
        throws InternalException
    {
        // The event set is fixed for every resource, so unlike the resource-changed class no check
        // on the entry type is needed.
        ResourceCommentChangedSubscriptionImpl l_subscription = new ResourceCommentChangedSubscriptionImpl();

        l_subscription.init(p_subscriberPrincipalID,
                            p_resource,
                            p_notificationType,
                            p_expirationDate,
                            ResourceCommentChangedSubscriptionInfo.m_eventTypes,
                            p_context);

        return l_subscription;
    }

    public int getSubscriptionType()
    {
        return 2;
    }

    /**
     * @return subscription info for this subscription class
     */
    public static synchronized SubscriptionInfo getSubscriptionInfo()
    {
        // Lazily built under the class lock; the field is protected, so code in the package can
        // still replace it.
        if(m_subscriptionInfo == null)
        {
            m_subscriptionInfo = new ResourceCommentChangedSubscriptionInfo();
        }

        return m_subscriptionInfo;
    }

    // instances are made through create() and the subscription info
    private ResourceCommentChangedSubscriptionImpl()
    {
    }

    private static final class ResourceCommentChangedSubscriptionInfo extends SubscriptionInfo
    {
        /**
         * Comment-change subscriptions use event types 0, 1 and 2, which none of the other
         * subscription classes here use.
         */
        protected static final int[] m_eventTypes = new int[]
                                                    {
                                                        0,
                                                        1,
                                                        2
                                                    };

        /**
         * Returns whether the subscription list contains a ResourceCommentChangedSubscription.
         * 
         * @param p_subscription list of subscriptions from which to search for
         *        a ResourceCommentChangedSubscription
         * 
         * @return whether the subscription list contains a ResourceCommentChangedSubscription
         */
        protected boolean isSubscription(SubscriptionItem[] p_subscription)
        {
            return isSubscription(p_subscription, m_eventTypes);
        }

        protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
        {
            // The bare instance is returned without calling init(); the entry argument is not used
            // here.
            return new ResourceCommentChangedSubscriptionImpl();
        }
    }

    // the single subscription info for this subscription class
    protected static SubscriptionInfo m_subscriptionInfo = null;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/subscriptions/ResourceCommentChangedSubscriptionImpl.java#21 $");
    }
}
