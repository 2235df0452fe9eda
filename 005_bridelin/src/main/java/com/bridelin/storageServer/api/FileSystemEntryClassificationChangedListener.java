package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when the document class of an entry changed; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryClassificationChangedListener extends EventListener
{
    /**
     * Its event is a FileSystemEntryEvent with no getters of its own.
     */
    void fileSystemEntryClassificationChanged(Context p_context, FileSystemEntryClassificationChangedEvent p_event) throws Exception, VetoEventException;
}
