package com.bridelin.storageServer.api.classification;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * An DuplicateRetentionScheduleException is thrown when a RetentionSchedule
 * with the same name already exists.
 */
public class DuplicateRetentionScheduleException extends ContextException {
    /**
     * Exception constructor.  Defaults the exception message to <CODE
     * >null</CODE>.
     */
    public DuplicateRetentionScheduleException(Context p_context) {
        // The message is null here, and only the context is kept with the exception.
        super(p_context);
    }

    /**
     * Exception constructor.
     *
     * @param str   The exception message.
     */
    public DuplicateRetentionScheduleException(String str, Context p_context) {
        // This reports a clash with an existing schedule name, giving the message and context
        // unchanged to ContextException.
        super(str, p_context);
    }

    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/classification/DuplicateRetentionScheduleException.java,v 51.1 2005/11/15 01:02:53 devtwo Exp $");
    }
}
