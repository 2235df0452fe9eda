package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the TicketCreatedEvents it is registered for with the StorageServerEventBroker.
 */
public interface TicketCreatedEventListener extends EventListener
{
    /**
     * The event carries the ticket's key, short ID and password.
     */
    void ticketCreated(Context p_context, TicketCreatedEvent p_event)
        throws Exception;
}
