package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when comments of an entry were created or deleted; register it with StorageServerEventBroker.
 */
public interface CommentListener extends EventListener
{
    /**
     * Declares VetoEventException besides Exception. The security listeners do not declare it.
     */
    void commentsChanged(Context p_context, CommentEvent p_event) throws Exception, VetoEventException;
}
