/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorObjectId;

/**
 * Fetches one object; fails with code 420 "Not Found" for an unknown id.
 */
public class Get extends ReactorRequest
{
    private ReactorObjectId m_id;

    public ReactorObjectId getId()
    {
        return m_id;
    }

    public void setId(ReactorObjectId p_id)
    {
        m_id = p_id;
    }

    public String getRequestType()
    {
        return "process_command_get";
    }
}
