/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorObjectId;

/**
 * Removes the status from the current statuses of the process.
 */
public class ProcessStatusRemoval extends ProcessChange
{
    private final ReactorObjectId m_status;

    public ProcessStatusRemoval(ReactorObjectId p_status)
    {
        m_status = p_status;
    }

    public ReactorObjectId getOldStatusId()
    {
        return m_status;
    }
}
