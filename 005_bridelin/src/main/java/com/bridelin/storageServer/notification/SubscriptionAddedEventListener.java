/*
 * Listener bound to SubscriptionAddedEvent through the class handed to its superclass constructor.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEvent;

public class SubscriptionAddedEventListener extends SubscriptionEventListener
{
	protected SubscriptionAddedEventListener()
	{
		super(SubscriptionAddedEvent.class);
	}

	protected int getEventType(FileSystemEvent p_event)
	{
		// Reports event type 9 for every event and ignores the argument.
		return 9;
	}

	static
	{
		ClassVersionCache.addClass("$"+"Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionAddedEventListener.java#17 $");
	}
}
