package com.bridelin.storageServer.security.api.roles;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Receives the RoleChangedEvents it is registered for with the StorageServerEventBroker.
 */
public interface RoleChangedEventListener extends EventListener
{
    /**
     * Called with the context of the change. It may throw any exception.
     */
    void roleChanged(Context p_context, RoleChangedEvent p_event)
        throws Exception;
}
