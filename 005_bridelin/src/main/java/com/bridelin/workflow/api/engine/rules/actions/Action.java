package com.bridelin.workflow.api.engine.rules.actions;

/**
 * The action of a change rule.
 */
public interface Action
{
}
