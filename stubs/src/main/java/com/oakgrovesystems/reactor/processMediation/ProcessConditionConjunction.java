/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds when every condition holds (so an empty conjunction always holds).
 */
public class ProcessConditionConjunction extends ProcessCondition
{
    private final Set m_conditions;

    public ProcessConditionConjunction(Set p_conditions)
    {
        m_conditions = Collections.unmodifiableSet(new LinkedHashSet(p_conditions));
    }

    public Set getConditions()
    {
        return m_conditions;
    }

    public boolean equals(Object p_other)
    {
        return p_other instanceof ProcessConditionConjunction
            && ((ProcessConditionConjunction)p_other).m_conditions.equals(m_conditions);
    }

    public int hashCode()
    {
        return 37 * m_conditions.hashCode() + 1;
    }
}
