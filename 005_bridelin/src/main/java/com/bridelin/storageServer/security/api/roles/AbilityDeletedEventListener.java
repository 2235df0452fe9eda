package com.bridelin.storageServer.security.api.roles;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Receives the AbilityDeletedEvents it is registered for with the StorageServerEventBroker.
 */
public interface AbilityDeletedEventListener extends EventListener
{
    /**
     * Called with the context of the deletion. It may throw any exception.
     */
    void abilityDeleted(Context p_context, AbilityDeletedEvent p_event)
        throws Exception;
}
