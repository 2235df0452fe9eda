package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.SubscriptionItem;

import java.sql.Timestamp;

/**
 * Notification subscription that notifies when the content of a resource is
 * read.
 * 
 * @see Subscription
 */
public final class ResourceReadSubscriptionImpl extends SubscriptionImpl
{

    /**
     * Creates an <code>ResourceReadSubscriptionImpl</code> instance.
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
        ResourceReadSubscriptionImpl l_subscription = new ResourceReadSubscriptionImpl();

        l_subscription.init(p_subscriberPrincipalID,
                            p_resource,
                            p_notificationType,
                            p_expirationDate,
                            ResourceReadSubscriptionInfo.m_eventTypes,
                            p_context);

        return l_subscription;
    }

    public int getSubscriptionType()
    {
        return 3;
    }

    /**
     * @return subscription info for this subscription class
     */
    public static synchronized SubscriptionInfo getSubscriptionInfo()
    {
        if(m_subscriptionInfo == null)
        {
            // Created once under the class lock and shared by every later caller.
            m_subscriptionInfo = new ResourceReadSubscriptionInfo();
        }

        return m_subscriptionInfo;
    }

    // instances are made through create() and the subscription info
    private ResourceReadSubscriptionImpl()
    {
    }

    private static final class ResourceReadSubscriptionInfo extends SubscriptionInfo
    {
        /**
         * Read subscriptions use event types 3 and 6.
         */
        protected static final int[] m_eventTypes = new int[]
                                                    {
                                                        3,
                                                        6
                                                    };

        /**
         * Returns whether the subscription list contains a ResourceReadSubscription.
         * 
         * @param p_subscription list of subscriptions from which to search for
         *        a ResourceReadSubscription
         * 
         * @return whether the subscription list contains a ResourceReadSubscription
         */
        protected boolean isSubscription(SubscriptionItem[] p_subscription)
        {
            return isSubscription(p_subscription, m_eventTypes);
        }

        protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
        {
            // The bare instance is returned without calling init(); the entry argument is not used
            // here.
            return new ResourceReadSubscriptionImpl();
        }
    }

    // the single subscription info for this subscription class
    protected static SubscriptionInfo m_subscriptionInfo = null;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/subscriptions/ResourceReadSubscriptionImpl.java#21 $");
    }
}
