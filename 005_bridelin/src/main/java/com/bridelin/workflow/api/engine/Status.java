package com.bridelin.workflow.api.engine;

/**
 * A status that a running activity can hold.
 */
public interface Status extends WorkflowObjectBase
{
}
