package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryDeletedEventImpl;
import com.bridelin.fileSystem.subscriptions.SubscriptionImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.Subscription;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This is the notification subscription listener for event type FileSystemEntryDeletedEvent.
 */
public class FileSystemEntryDeletedEventListener extends ListenerBase
{
	 static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/FileSystemEntryDeletedEventListener.java#25 $"); }

	protected FileSystemEntryDeletedEventListener()
	{
		super(FileSystemEntryDeletedEventImpl.class);
	}

	protected int getEventType(FileSystemEvent p_event)
	{
		return EventType.ENTRY_DELETED;
	}

	protected SubscriptionItem[] getSubscriptionItems(Context p_context, FileSystemEvent p_event, int p_eventType, EventDetails p_details)
	{
		ArrayList l_all = new ArrayList();
		SubscriptionItem[] l_subscriptionItems = null;
		Subscription[] l_subscriptions = null;
		//search subscription which listens to source item
		l_subscriptionItems = super.getSubscriptionItems(p_context, p_event, p_eventType, p_details);
		// Unlike the copy and move listeners, there is no null check, so a null result from the
		// cache would throw here.
		l_all.addAll(Arrays.asList(l_subscriptionItems));

		// look for subscriptions carried by the event itself
		if (((FileSystemEntryDeletedEventImpl)p_event).hasSubscriptions())
		{
			// The event carries subscriptions on the deleted entry itself, presumably because the
			// cache can no longer resolve them by path.
			l_subscriptions = ((FileSystemEntryDeletedEventImpl)p_event).getSubscriptions();
			for(int s=0; s < l_subscriptions.length; s++ )
			{
				// A subscription can have multile items, but we need only the ones for DeleteNotifications
				l_subscriptionItems = ((SubscriptionImpl)l_subscriptions[s]).getSubscriptionItems();

				for ( int i = 0; i < l_subscriptionItems.length; i++)
				{
					// Only items for this event type are kept, so other item types on the same
					// subscription do not fire.
					if(l_subscriptionItems[i].m_eventType == p_eventType)
					{
						l_all.add(l_subscriptionItems[i]);
					}
				}
			}
		}

		return (SubscriptionItem[])l_all.toArray(new SubscriptionItem[]{});
	}

	public void processEvent(Context p_context, FileSystemEvent p_event)
	{
		// Notifications must be created first, while the subscriptions still exist, before they
		// are deleted below.
		super.processEvent(p_context, p_event);

		FileSystemEntryDeletedEventImpl l_event = ((FileSystemEntryDeletedEventImpl)p_event);
		try
		{
			//Only delete subscriptions (notifications) if we're deleting the original object, not if we're placing it in to the trash
			if ((l_event.getToTrashFullPath() == null || "".equals(l_event.getToTrashFullPath())) && l_event.isEntryDeleted())
			{
				SubscriptionManager.deleteAllSubscriptionsFor( p_context, l_event.getVirtualServer(),
																l_event.getFileSystemEntryName(), l_event.getEventSourceDocumentStoreName(), l_event.getEventSourceID());
			}
		}
		catch(Exception l_e)
		{
			// A failed cleanup is logged and swallowed, so the notifications already created are
			// not affected.
			Log.error("FileSystemEntryDeletedEventListener:99", "Failed to delete subscriptions on " + l_event.getFileSystemEntryName(), l_e);
		}
	}

}
