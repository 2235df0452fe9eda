/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Something that happened to a process (its scope node), such as a start, a status change or an
 * expired timer. The attributes name the objects involved.
 */
public class ReactorEvent implements Serializable
{
    private final String m_name;
    private final String m_source;
    private final Map m_attributes;
    private final ReactorObjectId m_scope;

    public ReactorEvent(String p_name, String p_source, Map p_attributes, ReactorObjectId p_scope)
    {
        m_name = p_name;
        m_source = p_source;
        m_attributes = p_attributes == null ? new HashMap() : new HashMap(p_attributes);
        m_scope = p_scope;
    }

    public String getEventName()
    {
        return m_name;
    }

    public String getEventSource()
    {
        return m_source;
    }

    public Map getEventAttributes()
    {
        return m_attributes;
    }

    public ReactorObjectId getScopeNodeId()
    {
        return m_scope;
    }

    public String toString()
    {
        return m_name + "@" + m_scope + m_attributes;
    }
}
