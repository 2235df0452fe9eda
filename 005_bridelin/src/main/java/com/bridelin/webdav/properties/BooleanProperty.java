package com.bridelin.webdav.properties;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.properties.PropertyDefinitionImpl;
import com.bridelin.webdav.WebdavResource;

/**
 * Boolean WebDAV property. True is represented as 1 and False as 0.
 */
public abstract class BooleanProperty extends WebdavPropertyImpl {
    
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/properties/BooleanProperty.java#14 $");
    }

    /**
     * If the String equals "1" it is TRUE.
     * If the String equals "0" it is not TRUE.
     * 
     * @param p_value the value to interpret
     * @return true if the value is "1"
     * @throws InternalException if it is neither "1" or "0"
     */
    public static boolean getBooleanValue(String p_value) throws InternalException {
        // A null value throws NullPointerException here rather than InternalException; matching is
        // exact, so "Y", "true" or " 1" are rejected.
        if(p_value.equals(TRUE)) {
            return true;
        } else if(p_value.equals(FALSE)) {
            return false;
        } else {
            // Anything other than TRUE or FALSE is treated as an internal error, not bad client
            // input.
            throw new InternalException("BooleanProperty:143");
        }
    }
    
    protected BooleanProperty(PropertyDefinitionImpl p_propDef,  WebdavResource p_resource) {
        super(p_propDef, p_resource);
    }

    /** 1 represent True. */    
    public static final String TRUE = "1";

    /** 0 represents False. */
    public static final String FALSE = "0";

    /** Y represent True. */
    public static final String DB_TRUE = "Y";

    /** N represents False. */
    public static final String DB_FALSE = "N";
    
}
