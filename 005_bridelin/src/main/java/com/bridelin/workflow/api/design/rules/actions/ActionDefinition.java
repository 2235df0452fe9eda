package com.bridelin.workflow.api.design.rules.actions;

/**
 * The action of a change rule.
 */
public interface ActionDefinition
{
}
