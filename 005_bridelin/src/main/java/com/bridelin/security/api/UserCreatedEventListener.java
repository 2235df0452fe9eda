package com.bridelin.security.api;

import java.util.EventListener;

/**
 * Receives the UserCreatedEvents it is registered for with the StorageServerEventBroker.
 */
public interface UserCreatedEventListener extends EventListener
{
    /**
     * Declares throws Exception, so implementations need not wrap checked exceptions.
     */
    void userCreated(Context p_context, UserCreatedEvent p_event)
        throws Exception;
}
