/*
 * ContextException subclass that can also carry a PropertyDefinition, exposed through
 * getPropertyDefinition; four constructors cover message or no message, with or without that
 * definition.
 */
package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

public class InvalidPropertyValueException extends ContextException
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/InvalidPropertyValueException.java#1 $");
    }
    /**
     * Set only by the two constructors that take a PropertyDefinition; it stays null when either
     * Context-only constructor is used.
     */
    private PropertyDefinition m_propertyDefinition;

    public InvalidPropertyValueException(PropertyDefinition p_propDef, Context p_context)
    {
        super(p_context);
        m_propertyDefinition = p_propDef;
    }
    
    public InvalidPropertyValueException(String p_s, PropertyDefinition p_propDef, Context p_context)
    {
        super(p_s, p_context);
        m_propertyDefinition = p_propDef;
    }   

    public InvalidPropertyValueException(Context p_context)
    {
        super(p_context);
    }
    
    public InvalidPropertyValueException(String p_s, Context p_context)
    {
        super(p_s, p_context);
    }

    /**
     * Returns null for exceptions built without a definition, so callers must check before using
     * the result.
     */
    public PropertyDefinition getPropertyDefinition()
    {
        return m_propertyDefinition;
    }
}
