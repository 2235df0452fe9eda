package com.bridelin.workflow.api.engine.rules.actions;

import com.bridelin.workflow.api.engine.Status;

/**
 * An action that removes a current status of the activity.
 */
public interface RemoveCurrentStatus extends Action
{
    /**
     * Returns the status the action removes.
     */
    public Status getStatus();
}
