package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Marker type returned by DispositionScheduleAssignedEvent.getListenerBaseType() to select its listeners.
 */
public interface DispositionScheduleAssignedListener extends CustomEventListener
{

}
