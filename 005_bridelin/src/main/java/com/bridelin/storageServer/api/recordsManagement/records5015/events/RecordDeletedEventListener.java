package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Marker type returned by RecordDeletedEvent.getListenerBaseType() to select its listeners.
 */
public interface RecordDeletedEventListener extends CustomEventListener
{

}
