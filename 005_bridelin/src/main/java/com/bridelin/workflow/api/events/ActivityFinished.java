package com.bridelin.workflow.api.events;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;

/**
 * Sent when an activity has finished.
 */
public interface ActivityFinished extends PolicyEvent
{
    /** Returns the activity that has finished */
    public Activity getActivity() throws WorkflowException;
}
