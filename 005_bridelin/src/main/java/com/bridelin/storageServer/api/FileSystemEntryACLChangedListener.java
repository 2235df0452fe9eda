package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when the access control list of an entry changed; register it with StorageServerEventBroker.
 */
public interface FileSystemEntryACLChangedListener extends EventListener
{
    /**
     * The event gives old and new values for each right and for child inheritance.
     */
    void fileSystemEntryACLChanged(Context p_context, FileSystemEntryACLChangedEvent p_event) throws Exception, VetoEventException;
}
