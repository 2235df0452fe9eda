/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorResponse;
import java.util.Set;

/**
 * The objects a SetObjects stored.
 */
public class SetObjectsResponse extends ReactorResponse
{
    private final Set m_objects;

    public SetObjectsResponse(Set p_objects)
    {
        m_objects = p_objects;
    }

    public Set getModifiedObjects()
    {
        return m_objects;
    }
}
