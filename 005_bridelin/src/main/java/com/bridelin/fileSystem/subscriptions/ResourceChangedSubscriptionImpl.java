package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Subscription;
import com.bridelin.storageServer.notification.SubscriptionItem;

import java.sql.Timestamp;

/**
 * Notification subscription that notifies when a change is made to a
 * particular resource.  Directories and files are subscribed to with
 * different sets of event types.
 * 
 * @see Subscription
 */
public final class ResourceChangedSubscriptionImpl extends SubscriptionImpl
{

    /**
     * Creates an <code>ResourceChangedSubscriptionImpl</code> instance.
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
        // Directories subscribe to event types 4, 5, 7 and 8, while files subscribe to 5, 7 and 8,
        // so one class covers both kinds of resource.
        int[] l_eventTypes = (p_resource instanceof FileSystemDirectory)
                             ? DirectoryResourceChangedSubscriptionInfo.m_eventTypes
                             : FileResourceChangedSubscriptionInfo.m_eventTypes;

        ResourceChangedSubscriptionImpl l_subscription = new ResourceChangedSubscriptionImpl();

        l_subscription.init(p_subscriberPrincipalID,
                            p_resource,
                            p_notificationType,
                            p_expirationDate,
                            l_eventTypes,
                            p_context);

        return l_subscription;
    }

    public int getSubscriptionType()
    {
        // Each subscription class returns its own type code: 1 here, 2 for comment changes and 3
        // for reads.
        return 1;
    }

    /**
     * @return subscription info for this subscription class
     */
    public static synchronized SubscriptionInfo getSubscriptionInfo()
    {
        // Created lazily under the class lock, so concurrent callers always share one info
        // instance.
        if(m_subscriptionInfo == null)
        {
            m_subscriptionInfo = new ResourceChangedSubscriptionInfo();
        }

        return m_subscriptionInfo;
    }

    // instances are made through create() and the subscription infos
    private ResourceChangedSubscriptionImpl()
    {
    }

    /**
     * Combines the directory and file infos, so either event set counts as a resource-changed
     * subscription.
     */
    private static final class ResourceChangedSubscriptionInfo extends SubscriptionInfo
    {
        /**
         * Returns whether the subscription list contains a ResourceChangedSubscription.
         * 
         * @param p_subscription list of subscriptions from which to search for
         *        a ResourceChangedSubscription
         * 
         * @return whether the subscription list contains a ResourceChangedSubscription
         */
        protected boolean isSubscription(SubscriptionItem[] p_subscription)
        {
            // A list matches if it fits the directory event set or the file event set.
            return m_directorySubscriptionInfo.isSubscription(p_subscription)
                   || m_fileSubscriptionInfo.isSubscription(p_subscription);
        }

        protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
        {
            // The same entry test as in create() decides which info builds the instance; the
            // result is the same class either way.
            return (p_entry instanceof FileSystemDirectory)
                   ? m_directorySubscriptionInfo.newSubscription(p_entry)
                   : m_fileSubscriptionInfo.newSubscription(p_entry);
        }

        private static final SubscriptionInfo m_directorySubscriptionInfo = new DirectoryResourceChangedSubscriptionInfo();
        private static final SubscriptionInfo m_fileSubscriptionInfo = new FileResourceChangedSubscriptionInfo();
    }

    private static final class DirectoryResourceChangedSubscriptionInfo extends SubscriptionInfo
    {
        /**
         * Directory events extend the file events with type 4; the file list uses the same values
         * without it.
         */
        protected static final int[] m_eventTypes = new int[]
                                                    {
                                                        4,
                                                        5,
                                                        7,
                                                        8
                                                    };

        /**
         * Returns whether the subscription list contains a ResourceChangedSubscription.
         * for directories.
         * 
         * @param p_subscription list of subscriptions from which to search for
         *        a ResourceChangedSubscription
         * 
         * @return whether the subscription list contains a ResourceChangedSubscription
         *         for directories
         */
        protected boolean isSubscription(SubscriptionItem[] p_subscription)
        {
            return isSubscription(p_subscription, m_eventTypes);
        }

        protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
        {
            // The bare instance is returned without calling init(); the entry argument is not used
            // here.
            return new ResourceChangedSubscriptionImpl();
        }
    }

    private static final class FileResourceChangedSubscriptionInfo extends SubscriptionInfo
    {
        private static final int[] m_eventTypes = new int[]
                                                  {
                                                      5,
                                                      7,
                                                      8
                                                  };

        /**
         * Returns whether the subscription list contains a ResourceChangedSubscription
         * for files.
         * 
         * @param p_subscription list of subscriptions from which to search for
         *        a ResourceChangedSubscription
         * 
         * @return whether the subscription list contains a ResourceChangedSubscription
         *         for files
         */
        protected boolean isSubscription(SubscriptionItem[] p_subscription)
        {
            return isSubscription(p_subscription, m_eventTypes);
        }

        protected SubscriptionImpl newSubscription(FileSystemEntry p_entry)
        {
            return new ResourceChangedSubscriptionImpl();
        }
    }

    // the single subscription info for this subscription class
    private static SubscriptionInfo m_subscriptionInfo = null;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/subscriptions/ResourceChangedSubscriptionImpl.java#21 $");
    }
}
