/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor;

import com.oakgrovesystems.reactor.processMediation.ProcessMediator;
import com.oakgrovesystems.util.ObjectDereferencingException;

import java.io.Serializable;

/**
 * Reference to a reactor object by its id.
 */
public final class ReactorObjectId implements Serializable
{
    private final String m_id;

    public ReactorObjectId(String p_id)
    {
        if (p_id == null)
            throw new IllegalArgumentException("null reactor object id");
        m_id = p_id;
    }

    public String getId()
    {
        return m_id;
    }

    /**
     * @return a copy of the referenced object, which must be of type p_class
     */
    public Object dereference(Class p_class) throws ObjectDereferencingException
    {
        return ProcessMediator.dereference(this, p_class);
    }

    /**
     * Objects are always returned fully populated, so the population mask selects nothing less.
     */
    public Object dereference(Class p_class, int p_populationMask) throws ObjectDereferencingException
    {
        return dereference(p_class);
    }

    public boolean equals(Object p_other)
    {
        return p_other instanceof ReactorObjectId && ((ReactorObjectId)p_other).m_id.equals(m_id);
    }

    public int hashCode()
    {
        return m_id.hashCode();
    }

    public String toString()
    {
        return m_id;
    }
}
