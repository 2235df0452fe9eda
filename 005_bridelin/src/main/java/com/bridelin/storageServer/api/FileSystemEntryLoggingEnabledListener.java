package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when access logging was turned on for an entry; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryLoggingEnabledListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses turning access logging on; the exception carries the
     * refused event.
     */
    void fileSystemEntryLoggingEnabled(Context p_context, FileSystemEntryLoggingEnabledEvent p_event) throws Exception, VetoEventException;
}
