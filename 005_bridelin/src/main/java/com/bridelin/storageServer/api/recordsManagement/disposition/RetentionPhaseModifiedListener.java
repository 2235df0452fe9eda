/*
 * Marker listener type for retention-phase-modified events; it adds no methods.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.storageServer.api.events.CustomEventListener;

public interface RetentionPhaseModifiedListener extends CustomEventListener
    {
    }
