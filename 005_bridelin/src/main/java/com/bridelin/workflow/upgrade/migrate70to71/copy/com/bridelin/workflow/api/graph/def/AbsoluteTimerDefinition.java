package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def;

import java.util.Date;

/**
 * A timer that expires at a given date.
 */
public interface AbsoluteTimerDefinition extends TimerDefinition
{
    /**
     * Fixed date at which the timer expires; there is no setter here.
     */
    public Date getDueDate();
}
