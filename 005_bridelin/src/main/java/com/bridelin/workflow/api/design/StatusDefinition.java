package com.bridelin.workflow.api.design;

/**
 * A status that an activity can hold.
 */
public interface StatusDefinition extends WorkflowObjectDefinitionBase
{
}
