/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorResponse;
import com.oakgrovesystems.reactor.processMediation.ProcessMediationObject;

/**
 * The object a Get fetched.
 */
public class GetResponse extends ReactorResponse
{
    private final ProcessMediationObject m_object;

    public GetResponse(ProcessMediationObject p_object)
    {
        m_object = p_object;
    }

    public ProcessMediationObject getObject()
    {
        return m_object;
    }
}
