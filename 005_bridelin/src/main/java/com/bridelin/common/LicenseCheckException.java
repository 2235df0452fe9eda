package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

/**
 *  A LicenseCheckException gets thrown when the license check fails.
 *
 */

public class LicenseCheckException extends InternalException
{
    static {ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/LicenseCheckException.java#11 $" );}

    /**
     * A failed license check is treated as an internal error, so handlers for InternalException
     * also catch it.
     */
    public LicenseCheckException(String p_msg)
    {
        super(p_msg);
    }

}
