package com.bridelin.storageServer.security.api.roles;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Receives the RoleDeletedEvents it is registered for with the StorageServerEventBroker.
 */
public interface RoleDeletedEventListener extends EventListener
{
    /**
     * Called with the context of the deletion. It may throw any exception.
     */
    void roleDeleted(Context p_context, RoleDeletedEvent p_event)
        throws Exception;
}
