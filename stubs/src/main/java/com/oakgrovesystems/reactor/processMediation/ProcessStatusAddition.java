/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorObjectId;

/**
 * Makes the status current on the process.
 */
public class ProcessStatusAddition extends ProcessChange
{
    private final ReactorObjectId m_status;

    public ProcessStatusAddition(ReactorObjectId p_status)
    {
        m_status = p_status;
    }

    public ReactorObjectId getNewStatusId()
    {
        return m_status;
    }
}
