package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the GlobalGroupDeletedEvents it is registered for with the StorageServerEventBroker.
 */
public interface GlobalGroupDeletedEventListener extends EventListener
{
    /**
     * The event carries the members the group had.
     */
    void globalGroupDeleted(Context p_context, GlobalGroupDeletedEvent p_event)
        throws Exception;
}
