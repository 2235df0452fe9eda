package com.bridelin.workflow.upgrade.migrate60to70.copy.com.bridelin.workflow.api.graph.def;

/**
 * The single node where a process starts.
 */
public interface StartNode extends Node
{
}
