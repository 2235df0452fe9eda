package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
    Thrown if the format of a property value is invalid.
 */
public class PropertyValueFormatException extends ContextException {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/PropertyValueFormatException.java#1 $");
    }

    /**
       Default constructor
       @param   p_errorMsg    the error message for this exception
     */
    public PropertyValueFormatException(String p_errorMsg, Context p_context) {
	super(p_errorMsg, p_context);
    }
}
