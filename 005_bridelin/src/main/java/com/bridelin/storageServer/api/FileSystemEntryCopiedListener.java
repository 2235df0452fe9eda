package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when an entry was copied; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryCopiedListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses the copy; the exception carries the refused event.
     */
    void fileSystemEntryCopied(Context p_context, FileSystemEntryCopiedEvent p_event) throws Exception, VetoEventException;
}
