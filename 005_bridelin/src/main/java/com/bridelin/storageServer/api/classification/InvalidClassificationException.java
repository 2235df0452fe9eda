package com.bridelin.storageServer.api.classification;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * Exception thrown when trying to create an invalid classification.
 * 
 */
public class InvalidClassificationException extends ContextException
{
    static {
        // Registers this class's version string with ClassVersionCache once, when the class is
        // first loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/classification/InvalidClassificationException.java#1 $");
    }
    /**
     * Creates a new InvalidClassificationException.
     *
     * @param p_context Context
     */
    public InvalidClassificationException(Context p_context) {
        // Carries only the context; the message is left to ContextException.
        super(p_context);
    }
    /**
     * Creates a new InvalidClassificationException.
     *
     * @param p_message String
     * @param p_context Context
     */
    public InvalidClassificationException(String p_message, Context p_context) {
        // Both the message and the context are passed unchanged to ContextException.
        super(p_message, p_context);
    }
}
