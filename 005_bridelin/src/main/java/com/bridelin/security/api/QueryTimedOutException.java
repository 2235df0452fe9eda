package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.OperationTimedOutException;

/**
  * QueryTimedOutException is a derivation of {@link OperationTimedOutException OperationTimedOutException}
 */
public class QueryTimedOutException extends OperationTimedOutException
{

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/QueryTimedOutException.java#2 $");
    }

    /** 
     * This class constructor creates a QueryTimedOutException with an empty message.
     *
     * @param p_context			the Context in which the error occurred
     * @param p_exception		the BridelinException which triggered this event
     */
    public QueryTimedOutException( Context p_context, BridelinException p_exception )
    {
        // The message is always empty; callers tell this timeout apart by its type and by the
        // wrapped exception that caused it.
        super( "", p_context, p_exception );
    }
}
