package com.bridelin.workflow.api.graph.def;

/**
 * The single node where a process starts.
 */
public interface StartNode extends Node
{
}
