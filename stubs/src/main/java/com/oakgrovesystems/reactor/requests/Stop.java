/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorObjectId;

/**
 * Finishes a process and its running subprocesses, raising ProcessFinished for each.
 */
public class Stop extends ReactorRequest
{
    private ReactorObjectId m_processId;

    public ReactorObjectId getProcessId()
    {
        return m_processId;
    }

    public void setProcessId(ReactorObjectId p_processId)
    {
        m_processId = p_processId;
    }

    public String getRequestType()
    {
        return "process_command_stop";
    }
}
