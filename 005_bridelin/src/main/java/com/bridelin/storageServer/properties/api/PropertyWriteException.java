package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
    Thrown if a property could not be written.
 */
public class PropertyWriteException extends ContextException {

    private Property m_property;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/PropertyWriteException.java#1 $");
    }

    /**
       Default constructor
       @param   p_property    the property that could not be written
     */
    public PropertyWriteException(Property p_property, Context p_context) {
	// The message embeds the property's string form, so a null property gives "Cannot write
	// property null".
	super("Cannot write property " + p_property, p_context);
	m_property = p_property;
    }

    /**
       Default constructor
       @param   p_text        the error message for this exception
     */
    public PropertyWriteException(String p_text, Property p_property, Context p_context) {
	super(p_text, p_context);
	m_property = p_property;
    }

    /**
     * Protected, so only subclasses and the package can read which property failed.
     */
    protected Property getProperty() {
	return m_property;
    }
}
