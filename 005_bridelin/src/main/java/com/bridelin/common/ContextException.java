package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.util.XSSLog;

/**
 * A base class for all exceptions that are associated with a Context
 */
public abstract class ContextException extends BridelinException
{
    /**
     * The base constructor
     */
    public ContextException(Context context)
    {
	// A null context cannot be aborted; the problem is only logged and the exception is still
	// built.
	if (context != null)
	{
	    ((ContextImpl)context).abortTransaction(this);
	}
	else
	{
	    XSSLog.log(0, "ContextException:54", "ContextException should not be constructed with null context");
	}
    }
    
    /**
     * Constructor
     *
     * @param p_errorID  The error id for this exception
     */
    public ContextException(String p_errorID, Context context)
    {
	super(p_errorID);
	if (context != null)
	{
	    ((ContextImpl)context).abortTransaction(this);
	}
	else
	{
	    XSSLog.log(0, "ContextException:70", "ContextException should not be constructed with null context");
	}
    }

    /**
     * Constructor
     *
     * @param p_nestedException  The exception that caused this exception
     */
    public ContextException(String p_errorID, Throwable p_nestedException, Context context)
    {
	super(p_errorID, p_nestedException);
	if (context != null)
	{
	    ((ContextImpl)context).abortTransaction(this);
	}
	else
	{
	    XSSLog.log(0, "ContextException:84", "ContextException should not be constructed with null context");
	}
    }

    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/ContextException.java#19 $");
    }
    
}
