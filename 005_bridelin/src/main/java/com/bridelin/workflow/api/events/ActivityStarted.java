package com.bridelin.workflow.api.events;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;

/**
 * Sent when an activity has started.
 */
public interface ActivityStarted extends PolicyEvent
{
    /** Returns the activity that has started */
    public Activity getActivity() throws WorkflowException;
}
