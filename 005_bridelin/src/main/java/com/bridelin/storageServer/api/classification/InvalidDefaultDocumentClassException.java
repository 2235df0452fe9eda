package com.bridelin.storageServer.api.classification;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * This exception is thrown when the default document class cannot be set.
 * 
 */
public class InvalidDefaultDocumentClassException extends InvalidClassificationActionException
{
    static {
        // Registers this class's version string with ClassVersionCache when the class is loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/api/classification/InvalidDefaultDocumentClassException.java#1 $");
    }
    /**
     * Creates a InvalidDefaultDocumentClassException
     *
     * @param p_context Context
     */
    public InvalidDefaultDocumentClassException(Context p_context) {
        // Extends InvalidClassificationActionException, so a handler for that type also catches
        // this one.
        super(p_context);
    }
    /**
     * Creates a InvalidDefaultDocumentClassException
     *
     * @param p_message String
     * @param p_context Context
     */
    public InvalidDefaultDocumentClassException(String p_message, Context p_context) {
        // Message and context go straight to the parent class, which adds no state of its own
        // here.
        super(p_message, p_context);
    }
}
