package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the ContactListChangedEvents it is registered for with the StorageServerEventBroker.
 */
public interface ContactListChangedEventListener extends EventListener
{
    /**
     * Declares throws Exception, but not VetoEventException as the storage listeners do.
     */
    void contactListChanged(Context p_context, ContactListChangedEvent p_event)
        throws Exception;
}
