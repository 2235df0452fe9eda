/*
 * Describes one kind of subscription: it decides whether a group of SubscriptionItems forms that
 * kind, and it creates an empty instance of the matching SubscriptionImpl subclass. Subclasses
 * implement the two abstract methods, and the final helper lets them match on event types.
 */
package com.bridelin.fileSystem.subscriptions;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.notification.SubscriptionItem;

/**
 * Observer Subscriptions - allows file system users to be notified of file system events<br>
 *
 */

public abstract class SubscriptionInfo
{

    protected abstract boolean isSubscription(SubscriptionItem[] p_subscriptionItems);
    protected abstract SubscriptionImpl newSubscription(FileSystemEntry p_resource);

    /**
     * Returns true when every requested event type occurs exactly once among the items. For types
     * {A, B}, items [A, B] count [1, 1] and match, while [A, A] count [2, 0] and do not. Items
     * with other event types are not counted, so [A, B, C] also matches. With more than two items,
     * mixed group numbers throw IllegalStateException.
     */
    protected final boolean isSubscription(SubscriptionItem[] p_subscription,
					   int[] p_eventTypes)
    {
        int[] l_eventCount = new int[p_eventTypes.length];

        if ( p_subscription.length > 2  )
        {
            // for sanity check
            int l_subscriptionGroup = p_subscription[0].getSubscriptionGroup();
            for(int i = 1; i < p_subscription.length; i++)
            {
                if(p_subscription[i].getSubscriptionGroup() != l_subscriptionGroup)
                    throw new IllegalStateException("SubscriptionInfo:154");
            }
        }

        // there is only one subscription group and each 
        // p_eventTypes[e] appears exactly once within
        // the group.
        for(int e=0; e<p_eventTypes.length; e++)
        {
            l_eventCount[e] = 0;
            for(int i = 0; i < p_subscription.length; i++)
            {
                if(p_subscription[i].getEventType() == p_eventTypes[e])
                    l_eventCount[e]++;
            }
        }

        for(int e=0; e<p_eventTypes.length; e++)
        {
            if(l_eventCount[e] != 1)
                return false;
        }

        return true;
    }

    protected SubscriptionInfo()
    {
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/subscriptions/SubscriptionInfo.java#15 $");
    }

} // end of SubscriptionInfo
