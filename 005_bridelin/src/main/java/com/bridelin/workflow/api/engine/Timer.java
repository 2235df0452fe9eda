package com.bridelin.workflow.api.engine;

/**
 * A timer of a running activity; see the relative, absolute and repeating kinds.
 */
public interface Timer extends WorkflowObjectBase
{
}
