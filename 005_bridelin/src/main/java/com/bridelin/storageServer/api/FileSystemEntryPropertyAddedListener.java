package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a property was added to an entry; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryPropertyAddedListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses adding the property; the exception carries the refused
     * event.
     */
    void fileSystemEntryPropertyAdded(Context p_context, FileSystemEntryPropertyAddedEvent p_event) throws Exception, VetoEventException;
}
