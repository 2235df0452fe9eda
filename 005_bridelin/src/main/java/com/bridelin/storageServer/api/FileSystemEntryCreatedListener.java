package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when an entry was created; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryCreatedListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses the creation; the exception carries the refused event.
     */
    void fileSystemEntryCreated(Context p_context, FileSystemEntryCreatedEvent p_event) throws Exception, VetoEventException;
}
