/*
 * Turns file-system entry move events into ENTRY_MOVED notifications. The destination name is
 * stored in the event details. Subscription items are gathered from subscribers of the source
 * entry and from subscribers of the destination path itself, not its parent as in the copy
 * listener. ListenerBase then removes items found by both lookups before creating notifications.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryMovedEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryMovedEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

import java.util.ArrayList;
import java.util.Arrays;

public class FileSystemEntryMovedEventListener extends ListenerBase
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/FileSystemEntryMovedEventListener.java#20 $"); }

	public FileSystemEntryMovedEventListener()
	{
		super(FileSystemEntryMovedEventImpl.class);
	}
	
	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
	{
		FileSystemEntryMovedEvent l_event = (FileSystemEntryMovedEvent)p_event;
		p_details.setDestination(l_event.getToName());
	}
	
	protected int getEventType(FileSystemEvent p_event)
	{
		return EventType.ENTRY_MOVED;
	}

	protected SubscriptionItem[] getSubscriptionItems(Context p_context, FileSystemEvent p_event, int p_eventType, EventDetails p_details)
	{
		ArrayList l_all = new ArrayList();
		SubscriptionItem[] l_subscription = null;

		//search subscription which listens to source item
		l_subscription = super.getSubscriptionItems(p_context, p_event, p_eventType, p_details);
		if(l_subscription!=null)
			l_all.addAll(Arrays.asList(l_subscription));

		// search subscription which listens to the destination item
		String l_destName = ((FileSystemEntryMovedEvent)p_event).getToName();
		// A null destination, or one shorter than two characters such as a bare "/", skips the
		// second lookup.
		if (l_destName!=null && l_destName.length() > 1)
		{
			VirtualServer l_virtualServer = ((FileSystemEntryEventImpl)p_event).getVirtualServer();
			l_subscription = findSubscriptions(p_context, p_eventType, l_destName, l_virtualServer);
			if(l_subscription!=null)
				l_all.addAll(Arrays.asList(l_subscription));
		}
		// Source matches come first, then destination matches. If neither lookup matched, the
		// result is an empty array.
		return (SubscriptionItem[])l_all.toArray(new SubscriptionItem[]{});
	}

}
