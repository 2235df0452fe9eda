package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the UserDeletedEvents it is registered for with the StorageServerEventBroker.
 */
public interface UserDeletedEventListener extends EventListener
{
    /**
     * Receives a Context, not a BridelinServletContext, along with the event.
     */
    void userDeleted(Context p_context, UserDeletedEvent p_event)
        throws Exception;
}
