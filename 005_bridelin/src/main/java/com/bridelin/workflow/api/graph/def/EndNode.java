package com.bridelin.workflow.api.graph.def;

/**
 * The single node where a process ends.
 */
public interface EndNode extends Node
{
}
