package com.bridelin.workflow.api.engine.rules;

import com.bridelin.workflow.api.engine.rules.actions.Action;

/**
 * A rule that performs an action on its activity when its condition holds.
 */
public interface ChangeRule extends StartRule
{
    /**
     * Returns the action done on the activity when the condition holds.
     */
    public Action getAction();
}
