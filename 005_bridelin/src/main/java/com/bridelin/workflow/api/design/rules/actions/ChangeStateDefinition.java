package com.bridelin.workflow.api.design.rules.actions;

/**
 * An action that sets the state of the activity.
 */
public interface ChangeStateDefinition extends ActionDefinition
{
    /**
     * The state this action puts the activity into.
     */
    public int getState();

    public void setState(int p_state);
}
