/*
 * Event raised for a newly added subscription. It passes its source entry and the SubscriptionItem
 * to SubscriptionEvent unchanged and adds no state of its own.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;

public class SubscriptionAddedEvent extends SubscriptionEvent
{
	protected SubscriptionAddedEvent(FileSystemEntry p_source, SubscriptionItem p_subscriptionItem)
	{
		super(p_source, p_subscriptionItem);
	}

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionAddedEvent.java#17 $");
	}
}
