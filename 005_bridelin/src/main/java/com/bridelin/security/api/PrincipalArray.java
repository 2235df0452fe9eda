package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The PrincipalArray class describes the contents of an array of
 * principal objects and some extra information about how the array
 * was generated.
 */
public class PrincipalArray
{
    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/PrincipalArray.java#1 $" );
    }

    //default constructor
    public PrincipalArray()
    {
        // An empty array, so getPrincipals never returns null through this constructor.
        m_principals = new Principal[0];
        m_wasQueryStopped = false;
    }

    public PrincipalArray( Principal[] p_principals, boolean p_wasQueryStopped )
    {
        // Stored as given; a null array here makes merge throw a NullPointerException.
        m_principals = p_principals;
        m_wasQueryStopped = p_wasQueryStopped;
    }

    /**
     * If the query behind either array was stopped, <tt>queryStopped</tt> is set to <tt>true</tt>.
     *
     * @param p_array merges this array and the Principals therein into this instance of
     *  PrincipalArray
     */
    public void merge( PrincipalArray p_array )
    {
        // An empty or null argument changes nothing, not even the stopped flag.
        if ( p_array != null && p_array.getPrincipals().length > 0 )
        {
            Principal[] l_morePrincipals = p_array.getPrincipals();
            // keep distinct
            Set<Principal> l_principalSet = new HashSet<Principal>( Arrays.asList( m_principals ) );
            l_principalSet.addAll( Arrays.asList( l_morePrincipals ) );
            Principal[] l_all = new Principal[l_principalSet.size()];
            l_principalSet.toArray( l_all );
            m_principals = l_all;

            // if either array was stopped, mark our new array as stopped
            m_wasQueryStopped |= p_array.wasQueryStopped();
        }
    }

    public void setWasQueryStopped( boolean p_wasQueryStopped )
    {
        m_wasQueryStopped = p_wasQueryStopped;
    }

    public boolean wasQueryStopped()
    {
        return m_wasQueryStopped;
    }

    public Principal[] getPrincipals()
    {
        return m_principals;
    }

    // for each of the Principals in this PrincipalArray, if that principal is a
    // PrincipalBase, call setPrincipalImplID( p_principalImplID )
    protected void setPrincipalImplIDOnPrincipals( int p_principalImplID )
    {
        if ( m_principals != null )
        {
            for ( Principal l_principal : m_principals )
            {
                if ( l_principal instanceof PrincipalBase )
                {
                    ( (PrincipalBase)l_principal ).setPrincipalImplID( p_principalImplID );
                }
            }
        }
    }

    protected Principal[] m_principals;
    protected boolean m_wasQueryStopped;
}
