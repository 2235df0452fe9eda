package com.bridelin.storageServer.events;

import com.bridelin.storageServer.api.FileSystemEvent;

/** This interface is used by event listeners so that they are sure not to accept
 *  duplicate events.
 */
public interface UniqueEvent extends FileSystemEvent
{

    /** Returns whether this event is a duplicate of the given event.
     */
    public boolean isDuplicateOf(FileSystemEvent p_event);
}
