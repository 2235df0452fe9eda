package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the GlobalGroupCreatedEvents it is registered for with the StorageServerEventBroker.
 */
public interface GlobalGroupCreatedEventListener extends EventListener
{
    /**
     * May throw any exception. No veto exception is declared here.
     */
    void globalGroupCreated(Context p_context, GlobalGroupCreatedEvent p_event)
        throws Exception;
}
