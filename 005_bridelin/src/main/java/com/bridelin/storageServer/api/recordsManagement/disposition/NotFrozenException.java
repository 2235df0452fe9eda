package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * <p>Thrown when an action requires a frozen <code>DispositionSchedule</code>
 * but the schedule is not currently frozen.
 *
 * @see DispositionSchedule
 */
public class NotFrozenException extends InvalidDispositionActionException {

//------------------------static------------------------

    static {
        // Registers this file's revision header with the version cache when the class is first
        // loaded.
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/recordsManagement/disposition/NotFrozenException.java,v 1.4 2007/01/30 22:22:14 devuser2 Exp $");
    }

    /**
     * Callers can catch this as InvalidDispositionActionException, its superclass.
     */
    public NotFrozenException(String p_msg, Context p_context) {
        super(p_msg, p_context);
    }

    /**
     * For failures that need no message.
     */
    public NotFrozenException(Context p_context) {
        super(p_context);
    }
}
