package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def;

/**
 * The single node where a process ends.
 */
public interface EndNode extends Node
{
}
