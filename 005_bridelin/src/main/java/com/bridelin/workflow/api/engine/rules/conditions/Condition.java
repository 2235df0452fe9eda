package com.bridelin.workflow.api.engine.rules.conditions;

/**
 * The condition of a rule; can be negated.
 */
public interface Condition
{
    /** Returns true if the condition is negated */
    public boolean isNot();
}
