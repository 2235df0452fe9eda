package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def;

/**
 * A timer that expires a number of seconds after the task starts.
 */
public interface RelativeTimerDefinition extends TimerDefinition
{

    /**
     * Seconds counted from task start; for example, 3600 gives one hour.
     */
    public void setInterval(long p_seconds);
}
