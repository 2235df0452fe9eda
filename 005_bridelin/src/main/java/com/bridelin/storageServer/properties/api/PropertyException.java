package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
    Wraps a BridelinException raised while dealing with properties.
 */
public class PropertyException extends ContextException {

    /**
     * Kept apart from the cause passed to the parent, so the typed BridelinException can be returned
     * without a cast.
     */
    private BridelinException m_exception;

    static
      {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/PropertyException.java#1 $");
      }

    /**
       Default constructor
       @param   p_exception  the contextual exception that is wrapped in this ContextException
     */
    public PropertyException(BridelinException p_exception, Context p_context) {
	// The message is fixed; details come only from the wrapped exception.
	super("Property Owner Exception", p_exception, p_context);
	m_exception = p_exception;
    }

    /**
       Returns the BridelinException that caused this exception
       @return  the causing BridelinException
     */
    public BridelinException getCausingException() {
	return m_exception;
    }
}
