package com.bridelin.workflow.api.design;

import com.bridelin.workflow.api.WorkflowException;

/**
 * A timer that expires a number of seconds after its activity starts.
 */
public interface RelativeTimerDefinition extends TimerDefinition
{
    /** Returns the delay in seconds */
    public long getSeconds();

    /** Sets the delay in seconds */
    public void setSeconds(long p_seconds) throws WorkflowException;
}
