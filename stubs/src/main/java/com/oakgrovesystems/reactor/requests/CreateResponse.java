/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorResponse;
import java.util.Set;

/**
 * The objects a Create stored, as stored (ids already in use were replaced).
 */
public class CreateResponse extends ReactorResponse
{
    private final Set m_objects;

    public CreateResponse(Set p_objects)
    {
        m_objects = p_objects;
    }

    public Set getCreatedObjects()
    {
        return m_objects;
    }
}
