/*
 * Marker listener type for retention-phase-created events; it adds no methods.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.storageServer.api.events.CustomEventListener;

public interface RetentionPhaseCreatedListener extends CustomEventListener
    {
    }
