package com.bridelin.common.api;

/**
 * UnsupportedMethodException is a PlugInException signalling that a method is not supported.
 */

public class UnsupportedMethodException extends PlugInException 
{

    /**
     * Just passes the description on to PlugInException, with no cause attached.
     */
    public UnsupportedMethodException(String p_desc)
    {
        super(p_desc);
    }

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/api/UnsupportedMethodException.java#17 $");
    }
}
