package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def;

/**
 * A node that starts parallel branches, one for each leaving transition.
 */
public interface ForkNode extends Node
{
}
