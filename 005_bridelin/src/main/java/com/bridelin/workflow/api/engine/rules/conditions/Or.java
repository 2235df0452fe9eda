package com.bridelin.workflow.api.engine.rules.conditions;

/**
 * A condition combining its part conditions with a logical OR.
 */
public interface Or extends Condition
{
    /**
     * Returns the part conditions, at least one of which must hold.
     */
    public Condition[] getConditions();
}
