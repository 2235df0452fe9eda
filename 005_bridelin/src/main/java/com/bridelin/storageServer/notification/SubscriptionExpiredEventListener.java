/*
 * Handles SubscriptionExpiredEvent: the superclass constructor registers that event class, and
 * getEventType reports a fixed code whatever event is passed in.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEvent;

public class SubscriptionExpiredEventListener extends SubscriptionEventListener
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionExpiredEventListener.java#2 $");
	}

	protected SubscriptionExpiredEventListener()
	{
		super(SubscriptionExpiredEvent.class);
	}

	protected int getEventType(FileSystemEvent p_event)
	{
		// event type code for an expired subscription
		return 11;
	}
}
