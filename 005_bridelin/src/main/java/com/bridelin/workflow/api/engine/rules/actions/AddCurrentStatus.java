package com.bridelin.workflow.api.engine.rules.actions;

import com.bridelin.workflow.api.engine.Status;

/**
 * An action that adds a current status of the activity.
 */
public interface AddCurrentStatus extends Action
{
    /**
     * Returns the status the action adds.
     */
    public Status getStatus();
}
