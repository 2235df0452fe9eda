package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a document class was created; register it with StorageServerEventBroker.
 */
public interface DocumentClassCreatedEventListener extends EventListener
{
    /**
     * The event adds no getters of its own to FileSystemEvent.
     */
    void documentClassCreated(Context p_context, DocumentClassCreatedEvent p_event) throws Exception, VetoEventException;
}
