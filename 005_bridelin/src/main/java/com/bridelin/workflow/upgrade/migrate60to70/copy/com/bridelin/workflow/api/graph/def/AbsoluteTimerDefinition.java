package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def;

/**
 * A timer that expires at a given date.
 */
public interface AbsoluteTimerDefinition extends TimerDefinition
{
}
