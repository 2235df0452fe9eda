/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

/**
 * Moves the process to the given state.
 */
public class ProcessStateChange extends ProcessChange
{
    private final int m_state;

    public ProcessStateChange(int p_state)
    {
        m_state = p_state;
    }

    public int getNewState()
    {
        return m_state;
    }
}
