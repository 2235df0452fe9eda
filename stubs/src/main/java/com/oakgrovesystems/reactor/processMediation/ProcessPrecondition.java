/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import java.io.Serializable;

/**
 * Start rule of a process: an unstarted process instance starts once all its preconditions hold.
 */
public class ProcessPrecondition implements Serializable
{
    private final ProcessCondition m_condition;

    public ProcessPrecondition(ProcessCondition p_condition)
    {
        m_condition = p_condition;
    }

    public ProcessCondition getCondition()
    {
        return m_condition;
    }
}
