package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the GlobalGroupChangedEvents it is registered for with the StorageServerEventBroker.
 */
public interface GlobalGroupChangedEventListener extends EventListener
{
    /**
     * The event gives the name, description and members before and after.
     */
    void globalGroupChanged(Context p_context, GlobalGroupChangedEvent p_event)
        throws Exception;
}
