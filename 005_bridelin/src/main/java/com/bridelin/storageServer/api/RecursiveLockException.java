/*
 * Lock subclass of RecursiveException; its only constructor takes a Context, and failures are
 * added afterwards one at a time through addNewException.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class RecursiveLockException extends RecursiveException
{
    //constructor(s)
    public RecursiveLockException(Context p_context)
    {
        super(p_context);
    }
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/RecursiveLockException.java#17 $");
    }

}
