package com.bridelin.common.api;

/**
 * Exception that can be thrown by a Plug-in for Storage Server.
 * <p>
 * <i>Class Version:</i> $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/PlugInException.java#20 $
 */
public class PlugInException extends BridelinException
{
    //DO NOT REMOVE. "Id" is updated by the VCS.
    static { com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/PlugInException.java#20 $"); };
    
    
    /**
     * Create a new, empty PlugInException
     */
    public PlugInException()
        {
        // Creates an exception with no message and no cause.
        super();
        }

    
    /**
     * Create a new PlugInException with an exception message string
     * 
     * @param p_s The exception message string
     */
    public PlugInException(String p_s)
        {
        // Creates an exception with a message and no cause.
        super(p_s);
        }

    
    /**
     * Create a new PlugInException with an exception message string and underlying Exception
     * 
     * @param p_s The exception message string
     * @param p_e The underlying Exception
     */
    public PlugInException(String p_s, Exception p_e)
        {
        // Keeps the underlying exception as the cause, along with the message.
        super(p_s, p_e);
        }
    }
