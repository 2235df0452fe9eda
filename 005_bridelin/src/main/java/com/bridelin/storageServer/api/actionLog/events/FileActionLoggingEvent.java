package com.bridelin.storageServer.api.actionLog.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.actionLog.FileSystemEntryLogInfo;

/**
 * Please refer to {@link com.bridelin.storageServer.api.actionLog.events.ActionLoggingEvent}.
 *  ActionLoggingEvents that have any actual information for ActionLoggingEngine and consumers 
 *  should inherit from the FileActionLoggingEvent or GlobalActionLoggingEvent classes. 
 *  The inheritance ensures that this interface is correctly used. If the interface is used otherwise, the
 *  StorageServerException will be thrown.
 * 
 */
public abstract class FileActionLoggingEvent extends ActionLoggingEvent 
{
    /**
     * Identifies the file system entry the event concerns; this is what separates file events from
     * global ones, which carry a VirtualServer instead.
     */
    public abstract FileSystemEntryLogInfo    getFileSystemEntryInfo();
    
    /**
     * Registers this file's revision string with ClassVersionCache when the class is first
     * initialised.
     */
    static
    { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/actionLog/events/FileActionLoggingEvent.java#2 $"); }
}
