package com.bridelin.workflow.api.engine.rules.conditions;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.Status;

/**
 * A condition that holds when an activity has a given current status.
 */
public interface HasCurrentStatus extends Condition
{
    /**
     * Returns the activity whose current statuses are checked.
     */
    public Activity getActivity() throws WorkflowException;

    /**
     * Returns the status the activity must hold.
     */
    public Status getStatus() throws WorkflowException;
}
