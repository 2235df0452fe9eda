/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

/**
 * Holds when the wrapped condition does not.
 */
public class ProcessConditionInversion extends ProcessCondition
{
    private final ProcessCondition m_condition;

    public ProcessConditionInversion(ProcessCondition p_condition)
    {
        m_condition = p_condition;
    }

    public ProcessCondition getProcessCondition()
    {
        return m_condition;
    }

    public boolean equals(Object p_other)
    {
        return p_other instanceof ProcessConditionInversion
            && java.util.Objects.equals(((ProcessConditionInversion)p_other).m_condition, m_condition);
    }

    public int hashCode()
    {
        return ~java.util.Objects.hashCode(m_condition);
    }
}
