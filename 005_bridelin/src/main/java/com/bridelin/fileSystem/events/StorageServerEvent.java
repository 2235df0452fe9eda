/*
 * Lets an event and its Context travel together as one value. Both are set once by the constructor
 * and read back through getters.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * Pairs a FileSystemEvent with the Context it was raised in.
 */
public class StorageServerEvent
{
    FileSystemEvent m_event;
    Context m_context;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/StorageServerEvent.java#19 $");
    }

    public StorageServerEvent(FileSystemEvent p_event, Context p_context)
    {
        m_event = p_event;
        m_context = p_context;
    }

    public FileSystemEvent getEvent()
    {
        return m_event;
    }

    public Context getContext()
    {
        return m_context;
    }

    /**
     * Adds the wrapped event's string form, in parentheses, to Object's default form. A null event
     * prints as null.
     */
    public String toString()
    {
        return super.toString() + " (" + m_event + ")";
    }
}
