/*
 * Turns file-system entry read events into ENTRY_ACCESSED notifications. The entry version goes
 * into the event details, and ListenerBase finds subscribers of the entry's own path, prunes
 * duplicates and creates the notifications.
 */
package com.bridelin.storageServer.notification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryReadEventImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntryReadEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * This is the notification subscription listener for event type FileSystemEntryReadEvent.
 */
public class FileSystemEntryReadEventListener extends ListenerBase {
    static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/FileSystemEntryReadEventListener.java#17 $"); }

    public FileSystemEntryReadEventListener() {
        super(FileSystemEntryReadEventImpl.class);
    }

	protected void configureEventDetails(Context p_context, FileSystemEvent p_event, EventDetails p_details) {
		FileSystemEntryReadEvent l_event = (FileSystemEntryReadEvent) p_event;
		// This is set before the lookup, so every notification for this read carries the event's
		// version.
		p_details.setVersion(l_event.getVersion());
	}

	protected int getEventType(FileSystemEvent p_event) {
		return EventType.ENTRY_ACCESSED;
	}
}
