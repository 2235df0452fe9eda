package com.bridelin.storageServer.security.api.roles;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Receives the RoleCreatedEvents it is registered for with the StorageServerEventBroker.
 */
public interface RoleCreatedEventListener extends EventListener
{
    /**
     * Called with the context of the creation. It may throw any exception.
     */
    void roleCreated(Context p_context, RoleCreatedEvent p_event)
        throws Exception;
}
