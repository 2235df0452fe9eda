/*
 * Turns file-system entry change events into notifications. ListenerBase.processEvent has this
 * class copy the entry version into the event details and tag the event ENTRY_CHANGED, then
 * notifies subscribers found on the entry's own path.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryChangedEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryChangedEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * This is the notification subscription listener for event type FileSystemEntryChangedEvent.
 */
public class FileSystemEntryChangedEventListener extends ListenerBase {
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/FileSystemEntryChangedEventListener.java#18 $"); }

	public FileSystemEntryChangedEventListener() {
        super(FileSystemEntryChangedEventImpl.class);
    }

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details) {
		FileSystemEntryChangedEvent l_event = (FileSystemEntryChangedEvent) p_event;
		// This runs before subscriptions are looked up, so the version is already in the details
		// that are traced and passed on to notification creation.
		p_details.setVersion(l_event.getVersion());
	}

	protected int getEventType(FileSystemEvent p_event) {
		return EventType.ENTRY_CHANGED;
	}
}
