package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.storageServer.api.events.CustomEventListener;

/**
 * Marker type returned by DispositionRuleAssignedEvent.getListenerBaseType() to select its listeners.
 */
public interface DispositionRuleAssignedListener extends CustomEventListener
{

}
