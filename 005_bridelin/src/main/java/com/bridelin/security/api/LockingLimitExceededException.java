package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;

/**
 * Thrown if a user has exceeded the maximum number of files
 * that they can lock.
 */
public class LockingLimitExceededException
extends VetoEventException
{
    static
    {
        // Registers the version string once, when the class loads.
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/LockingLimitExceededException.java#1 $" );
    }

    /**
     * The vetoed event and context go to VetoEventException so handlers can see which file-system
     * operation was refused.
     */
    public LockingLimitExceededException( String p_s, FileSystemEvent p_event, Context p_context )
    {
        super( p_s, p_event, p_context );
    }
}
