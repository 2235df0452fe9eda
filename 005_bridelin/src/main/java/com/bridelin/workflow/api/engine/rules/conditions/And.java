package com.bridelin.workflow.api.engine.rules.conditions;

/**
 * A condition combining its part conditions with a logical AND.
 */
public interface And extends Condition
{
    /**
     * Returns the part conditions, all of which must hold.
     */
    public Condition[] getConditions();
}
