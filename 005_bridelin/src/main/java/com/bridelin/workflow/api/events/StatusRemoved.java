package com.bridelin.workflow.api.events;

import com.bridelin.workflow.api.WorkflowException;
import com.bridelin.workflow.api.engine.Activity;
import com.bridelin.workflow.api.engine.Status;

/**
 * Sent when a current status was removed from an activity.
 */
public interface StatusRemoved extends PolicyEvent
{
    /**
     * Returns the activity the status was removed from.
     */
    public Activity getActivity() throws WorkflowException;

    /** Returns the status that was removed */
    public Status getStatus() throws WorkflowException;
}
