package com.bridelin.workflow.api.design;

/**
 * A timer defined on an activity; see the relative, absolute and repeating kinds.
 */
public interface TimerDefinition extends WorkflowObjectDefinitionBase
{
}
