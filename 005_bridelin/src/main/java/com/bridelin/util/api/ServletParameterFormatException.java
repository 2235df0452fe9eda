package com.bridelin.util.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

/**
 * Thrown when a Servlet is provided with an invalid parameter. The caller of
 * the Servlet should know how to correctly produce parameters that conform to
 * the pattern expected by the Servlet.
 * 
 */
public class ServletParameterFormatException extends BridelinException
{
    public ServletParameterFormatException(String p_traceMessage)
    {
        this(p_traceMessage, null);
    }
    
    public ServletParameterFormatException(String p_traceMessage, Exception p_e)
    {
        super(p_traceMessage, p_e);
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/ServletParameterFormatException.java#15 $");
    }
}
