package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a user logged in; register it with StorageServerEventBroker.
 */
public interface UserLoginSuccessfulEventListener extends EventListener
{
    /**
     * Same method name as the failed-login listener; the event parameter type tells them apart.
     */
    void userLogin(Context p_context, UserLoginSuccessfulEvent p_event) throws Exception, VetoEventException;
}
