package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * <p>Thrown by disposition-specific methods when it is determined the
 * requested disposition action cannot be performed on the entry.
 *
 * @see DispositionSchedule
 */
public class InvalidDispositionActionException extends ContextException {

//------------------------static------------------------

    static {
        // Registers this file's revision header with the version cache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/InvalidDispositionActionException.java,v 1.3 2006/12/08 21:57:50 devuser1 Exp $");
    }

    /**
     * Carries a message and the context of the failed operation.
     */
    public InvalidDispositionActionException(String p_s, Context p_context) {
        super(p_s, p_context);
    }

    /**
     * For failures that need no message.
     */
    public InvalidDispositionActionException(Context p_context) {
        super(p_context);
    }
}
