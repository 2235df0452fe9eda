package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def;

/**
 * A node that starts parallel branches, one for each leaving transition.
 */
public interface ForkNode extends Node
{
}
