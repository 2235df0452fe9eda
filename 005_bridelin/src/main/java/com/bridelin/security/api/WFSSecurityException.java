/*
 * Base security exception that passes its message, and optionally a causing exception, straight to
 * BridelinException; the LDAP problem exception extends it.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

public class WFSSecurityException extends BridelinException {

    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/WFSSecurityException.java#1 $");
    }


    public WFSSecurityException(String p_msg) {
        super(p_msg);
    }


    public WFSSecurityException(String p_msg, Exception p_e) {
        super(p_msg, p_e);
    }
}
