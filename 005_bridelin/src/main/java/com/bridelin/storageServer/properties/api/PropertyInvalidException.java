package com.bridelin.storageServer.properties.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
    Thrown when a property is invalid.
 */
public
  class
    PropertyInvalidException
  extends ContextException {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/properties/api/PropertyInvalidException.java#1 $");
    }

    /**
       Construct a new Exception
       @param   p_context  the context of the failed operation
     */
    public
      PropertyInvalidException(Context p_context) {
        super(p_context);
    } // constructor

    /**
     * Same as above, with a message describing why the property is invalid.
     */
    public
      PropertyInvalidException(String p_s, Context p_context) {
        super(p_s, p_context);
    } // constructor

} // class PropertyInvalidException
