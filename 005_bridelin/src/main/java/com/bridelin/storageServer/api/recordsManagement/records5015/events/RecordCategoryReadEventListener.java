package com.bridelin.storageServer.api.recordsManagement.records5015.events;

import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Marker type returned by RecordCategoryReadEvent.getListenerBaseType() to select its listeners.
 */
public interface RecordCategoryReadEventListener extends CustomEventListener
{

}
