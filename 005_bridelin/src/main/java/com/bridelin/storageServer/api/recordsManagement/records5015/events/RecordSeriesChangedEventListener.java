package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Marker type returned by RecordSeriesChangedEvent.getListenerBaseType() to select its listeners.
 */
public interface RecordSeriesChangedEventListener extends CustomEventListener
{

}
