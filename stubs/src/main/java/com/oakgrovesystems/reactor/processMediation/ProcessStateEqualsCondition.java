/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorObjectId;

/**
 * Holds when the process is in the given state (1 unstarted, 2 running, 3 finished).
 */
public class ProcessStateEqualsCondition extends ProcessCondition
{
    private final ReactorObjectId m_process;
    private final int m_state;

    public ProcessStateEqualsCondition(String p_processId, int p_state)
    {
        m_process = new ReactorObjectId(p_processId);
        m_state = p_state;
    }

    public ReactorObjectId getProcessId()
    {
        return m_process;
    }

    public int getState()
    {
        return m_state;
    }

    public boolean equals(Object p_other)
    {
        return p_other instanceof ProcessStateEqualsCondition && ((ProcessStateEqualsCondition)p_other).m_process.equals(m_process)
            && ((ProcessStateEqualsCondition)p_other).m_state == m_state;
    }

    public int hashCode()
    {
        return 31 * m_process.hashCode() + m_state;
    }
}
