package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a property of an entry changed; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryPropertyChangedListener extends EventListener
{
    /**
     * Throwing VetoEventException refuses changing the property; the exception carries the refused
     * event.
     */
    void fileSystemEntryPropertyChanged(Context p_context, FileSystemEntryPropertyChangedEvent p_event) throws Exception, VetoEventException;
}
