/*
 * Turns file-system entry copy events into notifications tagged ENTRY_COPIED.
 * ListenerBase.processEvent first has this class record the version and target path in the event
 * details. It then asks for subscription items, which here come from two lookups: subscribers of
 * the source entry and subscribers of the target's parent container. Items found by both lookups
 * are pruned afterwards by ListenerBase's duplicate removal.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.events.FileSystemEntryCopiedEventImpl;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryCopiedEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class FileSystemEntryCopiedEventListener extends ListenerBase
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/FileSystemEntryCopiedEventListener.java#25 $"); }

	public FileSystemEntryCopiedEventListener()
	{
		super(FileSystemEntryCopiedEventImpl.class);
	}

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
	{
		FileSystemEntryCopiedEvent l_event = (FileSystemEntryCopiedEvent)p_event;
		// The numeric version is turned into text before it is stored in the details.
		p_details.setVersion(Integer.toString(l_event.getVersion()));
		p_details.setDestination(l_event.getTargetPath());
	}

	protected int getEventType(FileSystemEvent p_event)
	{
		return EventType.ENTRY_COPIED;
	}

	protected SubscriptionItem[] getSubscriptionItems(Context p_context, FileSystemEvent p_event, int p_eventType, EventDetails p_details)
	{
		ArrayList l_all = new ArrayList();
		SubscriptionItem[] l_subscription = null;

		//search subscription which listens to source item
		l_subscription = super.getSubscriptionItems(p_context, p_event, p_eventType, p_details);
		if(l_subscription!=null)
			l_all.addAll(Arrays.asList(l_subscription));

		// search subscription which listens to parent container of destination item
		String l_destName = ((FileSystemEntryCopiedEvent)p_event).getTargetPath();
		// A null target, or one of length 0 or 1 such as "/", skips the parent lookup, so only the
		// source subscribers remain.
		if (l_destName!=null && l_destName.length() > 1)
		{
			VirtualServer l_virtualServer = ((FileSystemEntryEventImpl)p_event).getVirtualServer();
			l_subscription = findSubscriptions(p_context, p_eventType, FileSystemUtil.getParentFullName(l_destName), l_virtualServer);
			if(l_subscription!=null)
				l_all.addAll(Arrays.asList(l_subscription));
		}
		// When neither lookup found anything, this returns an empty array rather than null, and
		// processEvent then creates no notifications.
		return (SubscriptionItem[])l_all.toArray(new SubscriptionItem[]{});
	}

}
