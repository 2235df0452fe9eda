package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

/**
 * This class is not part of the public com.bridelin.common.api package. It is for internal use only because it is <b>unstable</b>. Use the
 * {@link com.bridelin.security.api.Principal} interface instead.
 */
public class PrincipalNotFoundException extends InternalException
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/PrincipalNotFoundException.java#2 $");
    }

    /**
     * p_s becomes the exception message.
     */
    public PrincipalNotFoundException(String p_s)
    {
        super(p_s);
    }
}
