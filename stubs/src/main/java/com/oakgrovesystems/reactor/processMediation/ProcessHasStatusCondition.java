/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorObjectId;

/**
 * Holds when the process has the status among its current statuses.
 */
public class ProcessHasStatusCondition extends ProcessCondition
{
    private final ReactorObjectId m_process;
    private final ReactorObjectId m_status;

    public ProcessHasStatusCondition(String p_processId, String p_statusId)
    {
        m_process = new ReactorObjectId(p_processId);
        m_status = new ReactorObjectId(p_statusId);
    }

    public ReactorObjectId getProcessId()
    {
        return m_process;
    }

    public ReactorObjectId getStatusId()
    {
        return m_status;
    }

    public boolean equals(Object p_other)
    {
        return p_other instanceof ProcessHasStatusCondition && ((ProcessHasStatusCondition)p_other).m_process.equals(m_process)
            && ((ProcessHasStatusCondition)p_other).m_status.equals(m_status);
    }

    public int hashCode()
    {
        return 31 * m_process.hashCode() + m_status.hashCode();
    }
}
