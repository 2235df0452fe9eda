package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the ContactListCreatedEvents it is registered for with the StorageServerEventBroker.
 */
public interface ContactListCreatedEventListener extends EventListener
{
    /**
     * Receives a plain Context, not a servlet context, along with the event.
     */
    void contactListCreated(Context p_context, ContactListCreatedEvent p_event)
        throws Exception;
}
