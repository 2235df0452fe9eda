package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the TicketDeletedEvents it is registered for with the StorageServerEventBroker.
 */
public interface TicketDeletedEventListener extends EventListener
{
    /**
     * Its event has no short ID, unlike the created event.
     */
    void ticketDeleted(Context p_context, TicketDeletedEvent p_event)
        throws Exception;
}
