package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a client read or wrote data; register it with StorageServerEventBroker.
 */
public interface FileSystemBandwidthListener extends EventListener
{
    /**
     * Called for each client read or write, with requested and moved byte counts.
     */
    void fileSystemBandwidth(Context p_context, FileSystemBandwidthEvent p_event) throws Exception, VetoEventException;
}
