/*
 * Defines a checked security exception, a subclass of WFSSecurityException, that registers its
 * version string with ClassVersionCache on class load and offers message-only and
 * message-with-cause constructors.
 */
package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.WFSSecurityException;

public class NoAccessibleLdapServerException extends WFSSecurityException{

    static{ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/NoAccessibleLdapServerException.java#12 $");}

    public NoAccessibleLdapServerException(String p_s){ super(p_s); }
    /**
     * Hands both the message and the underlying exception to the superclass constructor.
     */
    public NoAccessibleLdapServerException(String p_s, Exception p_e){ super(p_s, p_e); }
}
