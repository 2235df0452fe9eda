/*
 * Abstract principal that leaves identity, display names and properties to subclasses. It holds an
 * implementation ID that is assigned from outside through setPrincipalImplID, which PrincipalArray
 * does for its elements. getPrincipalImplName turns that ID into a class name via ManagerCache and
 * caches it.
 */
package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ManagerCache;

/**
 * Abstract base class for principals.
 */
public abstract class PrincipalBase
implements Principal
{
    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/PrincipalBase.java#1 $" );
    }

    public abstract String getPrincipalID()
    throws BridelinException;

    public abstract String getPrincipalURL( BridelinServletContext p_context )
    throws BridelinException;

    public abstract String getDisplayName()
    throws BridelinException;

    public abstract String getTranslatedDisplayName( String p_locale )
    throws BridelinException;

    public abstract String getID()
    throws BridelinException;

    public abstract Property[] getProperties( BridelinServletContext p_context )
    throws BridelinException;

    public String getPrincipalImplName()
    throws BridelinException
    {
        // The name is looked up only while m_implName is null; once it is cached, a later
        // setPrincipalImplID does not refresh it.
        if ( m_implName == null )
        {
            try
            {
                m_implName = ManagerCache.getPrincipalImplClassName( m_principalImplID );
            }
            catch (InternalException l_ie )
            {
                // The internal lookup failure is wrapped so callers deal only with BridelinException
                // types.
                throw new WFSSecurityException( "PrincipalBase:154", l_ie );
            }
        }
        return m_implName;
    }

    protected int getPrincipalImplID()
    {
        return m_principalImplID;
    }

    protected void setPrincipalImplID( int p_principalImplID )
    {
        m_principalImplID = p_principalImplID;
    }

    /**
     * Stays -1 until assigned, and is passed unchanged to ManagerCache if the name is requested
     * before then.
     */
    protected int m_principalImplID = -1;
    protected String m_implName;
}
