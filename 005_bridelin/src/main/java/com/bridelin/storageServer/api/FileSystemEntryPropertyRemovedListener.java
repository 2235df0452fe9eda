package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a property was removed from an entry; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryPropertyRemovedListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses removing the property; the exception carries the refused
     * event.
     */
    void fileSystemEntryPropertyRemoved(Context p_context, FileSystemEntryPropertyRemovedEvent p_event) throws Exception, VetoEventException;
}
