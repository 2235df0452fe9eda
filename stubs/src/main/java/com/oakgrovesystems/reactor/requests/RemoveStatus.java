/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.requests;

import com.oakgrovesystems.reactor.ReactorObjectId;

/**
 * Removes a current status from a process, raising StatusRemoval.
 */
public class RemoveStatus extends ReactorRequest
{
    private ReactorObjectId m_processId;
    private ReactorObjectId m_statusId;

    public ReactorObjectId getProcessId()
    {
        return m_processId;
    }

    public void setProcessId(ReactorObjectId p_processId)
    {
        m_processId = p_processId;
    }

    public ReactorObjectId getStatusId()
    {
        return m_statusId;
    }

    public void setStatusId(ReactorObjectId p_statusId)
    {
        m_statusId = p_statusId;
    }

    public String getRequestType()
    {
        return "process_command_remove_status";
    }
}
