package com.bridelin.workflow.api.design.rules.conditions;

/**
 * The condition of a rule; can be negated.
 */
public interface ConditionDefinition
{
    /** Returns true if the condition is negated */
    public boolean isNot();
}
