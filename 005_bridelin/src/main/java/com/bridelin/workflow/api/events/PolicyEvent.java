package com.bridelin.workflow.api.events;

/**
 * An event of the workflow engine that triggers policies.
 */
public interface PolicyEvent
{
}
