package com.bridelin.workflow.api.engine.rules.conditions;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;

/**
 * A condition that holds when an activity is in a given state.
 */
public interface StateEquals extends Condition
{
    /**
     * Returns the activity whose state is checked.
     */
    public Activity getActivity() throws WorkflowException;

    /**
     * Returns the state code the activity must be in.
     */
    public int getState();
}
