package com.bridelin.fileSystem.events;

import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;

import java.util.EventListener;

public interface StorageServerEventListener extends EventListener
{

    /**
     * This returns the StorageServerEvent classes for which this listener cares
     *
     * @return Class[]
     */
    Class[] listensFor();

    /**
     * Processes an event sent to the StorageServer.
     *
     * @param p_context the context the event is processed in.
     * @param p_event   the event coming to be processed.
     */
    void processEvent(Context p_context, FileSystemEvent p_event)
        throws Exception, VetoEventException;


    /**
     * Returns the EventSubQueue to which the listener belongs.
     *
     * @return null indicates no EventSubQueue
     */
    EventSubQueue getEventSubQueue();
}
