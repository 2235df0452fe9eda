/*
 * Exception type derived from BridelinException. Its four constructors pass an optional message
 * and an optional cause unchanged to the superclass. Elsewhere in this document it wraps temp-file
 * I/O failures and reports a program row that still cannot be found after it was inserted.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

/**
 *  An InternalException is thrown when internal programming integrity checks fail.
 *
 *  @see com.bridelin.storageServer.api.StorageServerException
 */

public class InternalException extends BridelinException
{
    static {ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/InternalException.java#23 $" );}

    public InternalException() {}
    public InternalException(String p_s)
    {
        super(p_s);
    }
    public InternalException(Throwable p_e)
    {
        super(p_e);
    }

    public InternalException(String p_s, Throwable p_e)
    {
        super(p_s, p_e);
    }
}
