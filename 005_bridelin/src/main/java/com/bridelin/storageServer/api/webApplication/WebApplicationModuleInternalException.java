/*
 * Marks failures inside web application module code as a BridelinException subtype; every
 * constructor hands its message, cause or both unchanged to the superclass.
 */
package com.bridelin.storageServer.api.webApplication;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

/**
 * Web application module internal exceptions.
 */
public class WebApplicationModuleInternalException extends BridelinException {

    public WebApplicationModuleInternalException(String p_s) {
        super(p_s);
    }

    public WebApplicationModuleInternalException(Exception p_e) {
        super(p_e);
    }

    /**
     * updateCaches uses this form, pairing a location tag with the InternalException raised while
     * registering principal or session manager implementations.
     */
    public WebApplicationModuleInternalException(String p_s, Exception p_e) {
        super(p_s, p_e);
    }

    static {ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/webApplication/WebApplicationModuleInternalException.java#2 $");}

}
