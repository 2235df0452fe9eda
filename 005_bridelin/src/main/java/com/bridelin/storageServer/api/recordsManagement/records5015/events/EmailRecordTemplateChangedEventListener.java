package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Marker type returned by EmailRecordTemplateChangedEvent.getListenerBaseType() to select its listeners.
 */
public interface EmailRecordTemplateChangedEventListener extends CustomEventListener
{

}
