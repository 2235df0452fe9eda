package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when an entry was deleted; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryDeletedListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses the deletion; the exception carries the refused event.
     */
    void fileSystemEntryDeleted(Context p_context, FileSystemEntryDeletedEvent p_event) throws Exception, VetoEventException;
}
