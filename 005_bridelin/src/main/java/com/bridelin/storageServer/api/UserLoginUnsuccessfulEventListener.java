package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a login attempt failed; register it with StorageServerEventBroker.
 */
public interface UserLoginUnsuccessfulEventListener extends EventListener
{
    /**
     * Shares its name with the successful-login listener; only the event parameter type differs.
     */
    void userLogin(Context p_context, UserLoginUnsuccessfulEvent p_event) throws Exception, VetoEventException;
}
