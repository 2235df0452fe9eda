package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a document class was changed; register it with StorageServerEventBroker.
 */
public interface DocumentClassChangedEventListener extends EventListener
{
    /**
     * The event holds both the old and the new name, description and properties.
     */
    void documentClassChanged(Context p_context, DocumentClassChangedEvent p_event) throws Exception, VetoEventException;
}
