package com.bridelin.storageServer.api.classification;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * An DuplicateDocumentClassException is thrown when a DocumentClass with the
 * same name already exists.
 */
public class DuplicateDocumentClassException extends ContextException {
    /**
     * Exception constructor.  Defaults the exception message to <CODE
     * >null</CODE>.
     */
    public DuplicateDocumentClassException(Context p_context) {
        // Here the message is left null and only the context is kept. The check for a duplicate
        // name is made elsewhere.
        super(p_context);
    }

    /**
     * Exception constructor.
     *
     * @param str   The exception message.
     * @param p_context The usres's Context.
     */
    public DuplicateDocumentClassException(String str, Context p_context) {
        // A class name must be unique, and this exception reports a clash. The message and context
        // go unchanged to ContextException.
        super(str, p_context);
    }

    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/api/classification/DuplicateDocumentClassException.java,v 51.1 2005/11/15 01:02:53 devtwo Exp $");
    }
}
