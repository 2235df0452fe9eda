package com.bridelin.workflow.api.engine.rules.actions;

/**
 * An action that sets the state of the activity.
 */
public interface ChangeState extends Action
{
    /**
     * Returns the state code the action sets.
     */
    public int getState();
}
