/*
 * Declares an exception that can be built from a message, a cause, or both, and records its own
 * version string in ClassVersionCache.
 */
package com.bridelin.fileSystem;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

/**
 * Storage server exception type with no added state; every constructor only forwards to
 * BridelinException.
 */
public class StorageServerContextFreeException extends BridelinException
{

    /**
     * Runs once, when the class is first loaded, before any constructor runs.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/StorageServerContextFreeException.java#3 $");
    }


    public StorageServerContextFreeException(String p_s)
    {
        super(p_s);
    }

    public StorageServerContextFreeException(String p_s, Throwable p_ex)
    {
        super(p_s, p_ex);
    }

    public StorageServerContextFreeException(Throwable p_ex)
    {
        super(p_ex);
    }
}
