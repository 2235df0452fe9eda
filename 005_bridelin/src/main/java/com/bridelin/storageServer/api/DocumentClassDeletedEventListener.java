package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a document class was deleted; register it with StorageServerEventBroker.
 */
public interface DocumentClassDeletedEventListener extends EventListener
{
    /**
     * Like the created event, its event has no getters beyond FileSystemEvent.
     */
    void documentClassDeleted(Context p_context, DocumentClassDeletedEvent p_event) throws Exception, VetoEventException;
}
