/*
 * Marks a subscription removal on a file-system entry; all its data comes from SubscriptionEvent,
 * which copies the item's details when constructed.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEntry;

public class SubscriptionDeletedEvent extends SubscriptionEvent
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionDeletedEvent.java#17 $");
	}

	protected SubscriptionDeletedEvent(FileSystemEntry p_source, SubscriptionItem p_subscriptionItem)
	{
		super(p_source, p_subscriptionItem);
	}
}
