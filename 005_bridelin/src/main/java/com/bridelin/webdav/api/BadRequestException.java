/*
 * Checked exception for a bad request that carries a message and, optionally, the exception that
 * caused it. Both constructors pass their arguments straight to BridelinException.
 */
package com.bridelin.webdav.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

public class BadRequestException extends BridelinException
    {
    public BadRequestException( String p_message, Exception p_innerE )
        {
        super( p_message, p_innerE );
        }

    public BadRequestException( String p_message )
        {
        super( p_message );
        }

    static
        {
           ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/webdav/api/BadRequestException.java#17 $" );
        }
    }
