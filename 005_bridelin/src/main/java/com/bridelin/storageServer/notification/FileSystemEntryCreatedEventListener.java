/*
 * Turns file-system entry creation events into ENTRY_ADDED notifications. The entry's size is
 * recorded in the event details before ListenerBase looks up subscribers of the entry's own path.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryCreatedEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryCreatedEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * This is the notification subscription listener for event type FileSystemEntryCreatedEvent.
 * It reports the size of the created entry.
 */
public class FileSystemEntryCreatedEventListener extends ListenerBase
{
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/FileSystemEntryCreatedEventListener.java#17 $"); }

	/**
	 * The constructor is protected, so only code in this package or in subclasses can create the
	 * listener. It registers for the creation event implementation class.
	 */
	protected FileSystemEntryCreatedEventListener()
	{
		super(FileSystemEntryCreatedEventImpl.class);
	}

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details)
	{
		FileSystemEntryCreatedEvent l_event = (FileSystemEntryCreatedEvent)p_event;
		p_details.setSize(l_event.getSize());
	}

	protected int getEventType(FileSystemEvent p_event)
	{
		return EventType.ENTRY_ADDED;
	}

}
