/*
 * Delete subclass of RecursiveException; per-entry failures added through addNewException are
 * grouped by virtual server name plus parent directory path, and nested recursive exceptions are
 * flattened in.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class RecursiveDeleteException extends RecursiveException
{
    //constructor(s)
    public RecursiveDeleteException(Context p_context)
    {
        super(p_context);
    }
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/RecursiveDeleteException.java#17 $");
    }

}
