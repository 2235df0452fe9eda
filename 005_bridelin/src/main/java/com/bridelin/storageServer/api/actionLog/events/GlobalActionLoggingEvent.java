package com.bridelin.storageServer.api.actionLog.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

/**
 *  Please refer to {@link com.bridelin.storageServer.api.actionLog.events.ActionLoggingEvent}.
 * 
 * ActionLoggingEvents that have any actual information for ActionLoggingEngine and consumers 
 *  should inherit from the FileActionLoggingEvent or GlobalActionLoggingEvent classes. 
 *  The inheritance ensures that this interface is used as correctly as possible - if the inheritance is not right
 *  an StorageServerException will be thrown when raiseEvent() method is invoked
 * 
 * 
 */
public abstract class GlobalActionLoggingEvent extends ActionLoggingEvent 
{
    /**
     * Returns the Virtual Server to which this Event refers
     * @return VirtualServer of the event
     */
    public abstract VirtualServer getVirtualServer();
    
    /**
     * Registers this file's revision string with ClassVersionCache when the class is first
     * initialised, like the other event bases.
     */
    static
    { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/actionLog/events/GlobalActionLoggingEvent.java#2 $"); }
}
