package com.bridelin.workflow.api.events;

/**
 * Sent when the operands of an activity were updated.
 */
public interface OperandUpdated extends PolicyEvent
{
}
