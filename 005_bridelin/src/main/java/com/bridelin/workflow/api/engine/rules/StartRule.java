package com.bridelin.workflow.api.engine.rules;

import com.bridelin.workflow.api.engine.rules.conditions.Condition;

/**
 * A rule that starts its activity when its condition holds.
 */
public interface StartRule
{
    /**
     * Returns the condition that starts the activity.
     */
    public Condition getCondition();
}
