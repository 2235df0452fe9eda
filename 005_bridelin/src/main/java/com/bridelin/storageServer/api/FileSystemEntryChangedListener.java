package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when the content of an entry changed; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryChangedListener extends EventListener
{
    /**
     * The event carries the version, the size and a trash full path.
     */
    void fileSystemEntryChanged(Context p_context, FileSystemEntryChangedEvent p_event) throws Exception, VetoEventException;
}
