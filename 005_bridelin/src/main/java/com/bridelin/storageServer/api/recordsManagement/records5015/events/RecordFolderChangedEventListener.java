package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Marker type returned by RecordFolderChangedEvent.getListenerBaseType() to select its listeners.
 */
public interface RecordFolderChangedEventListener extends CustomEventListener
{

}
