package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Marker type returned by RecordChangedEvent.getListenerBaseType() to select its listeners.
 */
public interface RecordChangedEventListener extends CustomEventListener
{

}
