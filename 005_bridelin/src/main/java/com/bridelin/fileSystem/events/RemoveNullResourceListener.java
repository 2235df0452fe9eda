/*
 * Removes the null resource of a directory entry when a RemoveNullResourceEventImpl arrives. The
 * entry id carried by the event is resolved to a DirectoryEntry in the caller's context, and only
 * an entry that is a NullResource is asked to remove it. Any other event, and a null event, is
 * ignored.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.NullResource;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;

/**
 * <p/>
 * Listener that listens for RemoveNullResourceEventImpl events and removes the null resource of the entry.
 */
public class RemoveNullResourceListener implements StorageServerEventListener
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/RemoveNullResourceListener.java#1 $");
    }

    private final static Class[] m_listensFor = new Class[]{
        RemoveNullResourceEventImpl.class,
    };

    public Class[] listensFor()
    {
        return m_listensFor;
    }

    public void processEvent(Context p_context,
                             FileSystemEvent p_event)
        throws BridelinException
    {
        if (p_event != null) {

            if (p_event instanceof RemoveNullResourceEventImpl) {
                // The context is cast to ContextImpl, so callers must pass that implementation or
                // a ClassCastException is thrown.
                DirectoryEntry l_dirent = DirectoryEntry.findFromEntryID(
                    ((RemoveNullResourceEventImpl)p_event).getEntryID(),
                    true,
                    (ContextImpl)p_context
                );
                // instanceof is also false for a null lookup result, so an entry that is not found
                // is skipped.
                if (l_dirent instanceof NullResource) {
                    ((NullResource)l_dirent).removeNullResource();
                }
            }
        }
    }

    public EventSubQueue getEventSubQueue()
    {
        return null;
    }
}
