/*
 * An exception type derived from ContextException, built from a Context with or without a message,
 * adding no fields or behaviour of its own.
 */
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class DuplicatePropertyDefinitionException extends ContextException
{
    /**
     * Registers the class's identifier string with ClassVersionCache once, when the class is
     * initialized.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/DuplicatePropertyDefinitionException.java#1 $");
    }

    public DuplicatePropertyDefinitionException(Context p_context)
    {
        super(p_context);
    }

    public DuplicatePropertyDefinitionException(String p_s, Context p_context)
    {
        super(p_s, p_context);
    }
}
