package com.bridelin.storageServer.security.api.roles;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Receives the AbilityChangedEvents it is registered for with the StorageServerEventBroker.
 */
public interface AbilityChangedEventListener extends EventListener
{
    /**
     * Called with the context of the change. It may throw any exception.
     */
    void abilityChanged(Context p_context, AbilityChangedEvent p_event)
        throws Exception;
}
