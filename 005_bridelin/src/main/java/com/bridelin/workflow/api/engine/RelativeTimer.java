package com.bridelin.workflow.api.engine;

import com.bridelin.workflow.api.WorkflowException;

/**
 * A timer that expires a number of seconds after its activity starts.
 */
public interface RelativeTimer extends Timer
{
    /** Returns the delay in seconds */
    public long getSeconds();

    /** Changes the delay of the running timer */
    public void setSeconds(long p_seconds) throws WorkflowException;
}
