package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the ContactListDeletedEvents it is registered for with the StorageServerEventBroker.
 */
public interface ContactListDeletedEventListener extends EventListener
{
    /**
     * Any checked exception may be thrown. The event still holds the members.
     */
    void contactListDeleted(Context p_context, ContactListDeletedEvent p_event)
        throws Exception;
}
