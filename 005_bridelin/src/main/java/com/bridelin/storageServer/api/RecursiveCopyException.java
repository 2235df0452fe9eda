/*
 * Copy subclass of RecursiveException, which collects per-entry failures and groups them under
 * each entry's virtual server name plus parent directory path.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class RecursiveCopyException extends RecursiveException
{
    //constructor(s)
    public RecursiveCopyException(Context p_context)
    {
        super(p_context);
    }
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/RecursiveCopyException.java#17 $");
    }

}
