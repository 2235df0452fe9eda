package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.events.UniqueEvent;

/**
 * Event requesting the removal of the null resource of a directory entry.
 * Events for the same entry are duplicates of each other.
 */
public class RemoveNullResourceEventImpl extends BridelinEvent implements UniqueEvent
{
    /**
     * This is the only key used to decide whether two events are duplicates, and it is final so
     * that answer cannot change once the event is queued.
     */
    private final String m_entryId;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/RemoveNullResourceEventImpl.java#1 $");
    }


    /**
     * Create a new Null Resource Removal Event.
     *
     * @param p_userPrincipalId id of the user invoking the event
     * @param p_entryId         the directory entry whose null resource is to be removed
     */
    public RemoveNullResourceEventImpl(String p_userPrincipalId, String p_entryId)
    {
        super(p_userPrincipalId);
        m_entryId = p_entryId;
    }

    /**
     * Returns the id of the directory entry whose null resource is to be removed.
     *
     * @return the id of the directory entry whose null resource is to be removed.
     */
    public String getEntryID()
    {
        return m_entryId;
    }


    public boolean isDuplicateOf(FileSystemEvent p_event)
    {
        // A duplicate has to be the same class with an equal entry id. The check calls equals on
        // this event's id, so a null m_entryId throws a NullPointerException instead of returning
        // false.
        return (p_event instanceof RemoveNullResourceEventImpl) &&
            m_entryId.equals(((RemoveNullResourceEventImpl)p_event).getEntryID());
    }
}
