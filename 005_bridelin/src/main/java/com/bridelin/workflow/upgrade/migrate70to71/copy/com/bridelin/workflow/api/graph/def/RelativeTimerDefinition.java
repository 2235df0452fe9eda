package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def;

/**
 * A timer that expires a number of seconds after the task starts.
 */
public interface RelativeTimerDefinition extends TimerDefinition
{
    /** Returns the interval in seconds */
    public long getInterval();

    public void setInterval(long p_seconds);
}
