/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorResponse;

/**
 * The id of the root process of the new instance.
 */
public class CloneInstanceResponse extends ReactorResponse
{
    private final String m_instanceId;

    public CloneInstanceResponse(String p_instanceId)
    {
        m_instanceId = p_instanceId;
    }

    public String getInstanceId()
    {
        return m_instanceId;
    }
}
