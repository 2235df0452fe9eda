package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the TicketChangedEvents it is registered for with the StorageServerEventBroker.
 */
public interface TicketChangedEventListener extends EventListener
{
    /**
     * Only password and expiration reach it as before/after pairs.
     */
    void ticketChanged(Context p_context, TicketChangedEvent p_event)
        throws Exception;
}
