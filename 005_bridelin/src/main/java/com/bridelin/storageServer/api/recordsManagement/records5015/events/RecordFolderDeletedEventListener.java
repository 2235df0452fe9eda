package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Marker type returned by RecordFolderDeletedEvent.getListenerBaseType() to select its listeners.
 */
public interface RecordFolderDeletedEventListener extends CustomEventListener
{

}
