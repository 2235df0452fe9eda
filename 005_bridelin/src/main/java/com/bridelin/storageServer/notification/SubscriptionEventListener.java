/*
 * Shared handling for subscription events: processEvent traces the entry and subscription, then
 * hands over to ListenerBase. The hooks cast the event to SubscriptionEvent to set the event type
 * in EventDetails and to build the items to notify. Subclasses fix the event class through the
 * constructor.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.StorageServerException;

public abstract class SubscriptionEventListener extends ListenerBase
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/SubscriptionEventListener.java#18 $");
	}

	protected SubscriptionEventListener(Class p_class)
	{
		super(p_class);
	}

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
	{
		SubscriptionEvent l_event = (SubscriptionEvent) p_event;
		// Uses the event type recorded from the subscription item, not the fixed code a subclass
		// returns from getEventType.
		p_details.setEventType(EventType.dbFromEnum(l_event.getSubscriptionInfo().getEventType()));
	}

	protected SubscriptionItem[] getSubscriptionItems(Context p_context, FileSystemEvent p_event, int p_eventType, EventDetails p_details)
	{
		SubscriptionEvent l_event = (SubscriptionEvent) p_event;
		FileSystemEntry l_entry = null;
		try {
			// Reloads the entry by its ID; a lookup failure or a missing entry yields an empty
			// array, so no one is notified.
			l_entry = DirectoryEntry.findFromEntryID (l_event.getEntryID(), false, (ContextImpl) p_context);
		} catch (StorageServerException l_sse) {
			Log.error("SubscriptionCache:136", "Unable to find entry " + l_event.getFileSystemEntryName(), l_sse);
			return new SubscriptionItem[0];
		}
		if ( l_entry != null )
		{
			// SubscriptionManager builds the items from the event's subscription info for the
			// requested event type.
			return SubscriptionManager.forgeSubscriptionSubscription(l_entry, p_context, l_event.getSubscriptionInfo(), p_eventType);
		}
		else
		{
			return new SubscriptionItem[0];
		}
	}

	public void processEvent(Context p_context, FileSystemEvent p_event)
	{
		SubscriptionEvent l_event = (SubscriptionEvent) p_event;
		if (Log.isTraceEnabled())
		{
			Log.trace("SubscriptionEventListener:397", getLoggingName() + ": " + "Entry: " + l_event.getFileSystemEntryName() + "; " + l_event.getSubscriptionInfo().toString());
		}

		super.processEvent(p_context, p_event);
	}
}
