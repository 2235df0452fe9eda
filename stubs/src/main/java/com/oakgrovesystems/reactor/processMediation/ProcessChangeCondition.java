/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import java.io.Serializable;

/**
 * Change rule of a process: whenever the condition holds, the change is made to the process.
 */
public class ProcessChangeCondition implements Serializable
{
    private final ProcessCondition m_condition;
    private final ProcessChange m_change;

    public ProcessChangeCondition(ProcessCondition p_condition, ProcessChange p_change)
    {
        m_condition = p_condition;
        m_change = p_change;
    }

    public ProcessCondition getCondition()
    {
        return m_condition;
    }

    public ProcessChange getResultingChange()
    {
        return m_change;
    }
}
