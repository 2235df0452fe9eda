/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import java.io.Serializable;
import java.util.Objects;

/**
 * Access control entry: a principal of some type, by name, in a role.
 */
public final class ACE implements Serializable
{
    private final int m_type;
    private final String m_name;
    private final String m_role;

    public ACE(int p_type, String p_name, String p_role)
    {
        m_type = p_type;
        m_name = p_name;
        m_role = p_role;
    }

    public int getType()
    {
        return m_type;
    }

    public String getName()
    {
        return m_name;
    }

    public String getRole()
    {
        return m_role;
    }

    public boolean equals(Object p_other)
    {
        if (!(p_other instanceof ACE))
            return false;
        ACE l_other = (ACE)p_other;
        return l_other.m_type == m_type && Objects.equals(l_other.m_name, m_name) && Objects.equals(l_other.m_role, m_role);
    }

    public int hashCode()
    {
        return Objects.hash(m_type, m_name, m_role);
    }

    public String toString()
    {
        return "ACE[" + m_type + " " + m_name + " " + m_role + "]";
    }
}
