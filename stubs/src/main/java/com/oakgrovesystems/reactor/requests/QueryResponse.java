/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorResponse;
import java.util.List;

/**
 * The objects a query found.
 */
public class QueryResponse extends ReactorResponse
{
    private final List m_objects;

    public QueryResponse(List p_objects)
    {
        m_objects = p_objects;
    }

    public List getObjectList()
    {
        return m_objects;
    }
}
