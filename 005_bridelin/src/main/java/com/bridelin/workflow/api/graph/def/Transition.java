package com.bridelin.workflow.api.graph.def;

/**
 * A directed edge between two nodes of a process definition.
 */
public interface Transition extends GraphElement
{
    /** Returns the node the transition leaves */
    public Node getFrom();

    /** Returns the node the transition arrives at */
    public Node getTo();
}
