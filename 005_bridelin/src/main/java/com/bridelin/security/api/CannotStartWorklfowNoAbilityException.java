/*
 * Vetoes a file system event with a fixed "Permission denied" message, handing the event and
 * context to VetoEventException.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;

public class CannotStartWorklfowNoAbilityException extends VetoEventException
{
    /**
     * Creates a "Permission denied" exception for the specified FileSystemEvent
     */
    public CannotStartWorklfowNoAbilityException(FileSystemEvent p_event, Context p_context) {
        // The message is identical for every event, so the event passed in carries the specifics.
        super("Permission denied", p_event, p_context);
    }

    static
    {
        ClassVersionCache.addClass(
             "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/CannotStartWorklfowNoAbilityException.java#2 $");
    }
}
