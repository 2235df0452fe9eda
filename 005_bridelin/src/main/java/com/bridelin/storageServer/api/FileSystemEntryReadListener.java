package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when an entry was read; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryReadListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses the read; the exception carries the refused event.
     */
    void fileSystemEntryRead(Context p_context, FileSystemEntryReadEvent p_event) throws Exception, VetoEventException;
}
