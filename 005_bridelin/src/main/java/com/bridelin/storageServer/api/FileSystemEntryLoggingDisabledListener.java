package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when access logging was turned off for an entry; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryLoggingDisabledListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses turning access logging off; the exception carries the
     * refused event.
     */
    void fileSystemEntryLoggingDisabled(Context p_context, FileSystemEntryLoggingDisabledEvent p_event) throws Exception, VetoEventException;
}
