package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.util.EventListener;

/**
 * Notified when a transaction is about to end; register it with StorageServerEventBroker.
 */
public interface EndTransactionEventListener extends EventListener
{
    /**
     * The event carries nothing beyond FileSystemEvent. VetoEventException is declared too.
     */
    void endTransaction(Context p_context, EndTransactionEvent p_event) throws Exception, VetoEventException;
}
