/*
 * Handles SubscriptionDeletedEvent: the superclass constructor registers that event class, and
 * getEventType reports a fixed code whatever event is passed in.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEvent;

public class SubscriptionDeletedEventListener extends SubscriptionEventListener
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionDeletedEventListener.java#17 $");
	}

	protected SubscriptionDeletedEventListener()
	{
		super(SubscriptionDeletedEvent.class);
	}

	protected int getEventType(FileSystemEvent p_event)
	{
		// event type code for a deleted subscription
		return 10;
	}
}
