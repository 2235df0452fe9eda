package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/**
 * A user or group (global group, private group, contact list, ticket) known to the
 * principal managers.
 */
public interface Principal
{
    /**
     * Every getter here may throw BridelinException.
     */
    public String getPrincipalID()
    throws BridelinException;

    /**
     * Unlike the name getters, the URL and properties depend on the request context passed in.
     */
    public String getPrincipalURL( BridelinServletContext p_context )
    throws BridelinException;

    public String getDisplayName()
    throws BridelinException;

    public String getTranslatedDisplayName( String p_locale )
    throws BridelinException;

    public String getID()
    throws BridelinException;

    public Property[] getProperties( BridelinServletContext p_context )
    throws BridelinException;
}
