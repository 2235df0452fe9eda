package com.bridelin.storageServer.security.api.roles;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Receives the AbilityCreatedEvents it is registered for with the StorageServerEventBroker.
 */
public interface AbilityCreatedEventListener extends EventListener
{
    /**
     * Called with the context of the creation. It may throw any exception.
     */
    void abilityCreated(Context p_context, AbilityCreatedEvent p_event)
        throws Exception;
}
