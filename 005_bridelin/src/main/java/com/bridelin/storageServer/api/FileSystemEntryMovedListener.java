package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when an entry was moved or renamed; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryMovedListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses the move; the exception carries the refused event.
     */
    void fileSystemEntryMoved(Context p_context, FileSystemEntryMovedEvent p_event) throws Exception, VetoEventException;
}
