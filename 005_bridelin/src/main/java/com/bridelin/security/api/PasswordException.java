/*
 * Security exception raised for password problems, which passes only a message up to
 * WFSSecurityException.
 */
package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

public class PasswordException extends WFSSecurityException{

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/PasswordException.java#1 $");
    }

    public PasswordException(String p_msg){
        super(p_msg);
    }

}
