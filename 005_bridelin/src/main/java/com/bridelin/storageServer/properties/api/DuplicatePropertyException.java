/*
 * Exception subclass of ContextException with two constructors, Context alone or message plus
 * Context, both passed straight to the superclass.
 */
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class DuplicatePropertyException extends ContextException
{
    /**
     * Runs once at class initialization to record the class's identifier string in
     * ClassVersionCache.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/DuplicatePropertyException.java#1 $");
    }

    public DuplicatePropertyException(Context p_context)
    {
        super(p_context);
    }

    public DuplicatePropertyException(String p_s, Context p_context)
    {
        super(p_s, p_context);
    }
}
