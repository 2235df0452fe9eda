package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the UserChangedEvents it is registered for with the StorageServerEventBroker.
 */
public interface UserChangedEventListener extends EventListener
{
    /**
     * The event holds most user fields as before/after pairs.
     */
    void userChanged(Context p_context, UserChangedEvent p_event)
        throws Exception;
}
