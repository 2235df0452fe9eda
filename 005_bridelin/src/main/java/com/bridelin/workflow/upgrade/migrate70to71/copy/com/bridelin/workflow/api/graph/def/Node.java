package com.bridelin.workflow.upgrade.migrate70to71.copy.com.bridelin.workflow.api.graph.def;

import com.bridelin.workflow.api.WorkflowException;

/**
 * A node of a process definition graph, with its arriving and leaving transitions.
 */
public interface Node extends GraphElement
{
    /** Returns a transition name not yet used by the leaving transitions of this node */
    public String generateNextLeavingTransitionName() throws WorkflowException;

    public Transition getArrivingTransitionFromNode(Node p_node);

    public Transition[] getArrivingTransitions();

    public Transition getLeavingTransition(String p_name);

    public Transition[] getLeavingTransitions();

    public Transition getLeavingTransitionToNode(Node p_node);

    public int getNumberOfLeavingTransitions();

    /** Returns the number of arriving and leaving transitions */
    public int getNumberOfTransitions();

    public Node[] getPredecessorNodes() throws WorkflowException;

    public Node[] getSuccessorNodes() throws WorkflowException;

    public boolean hasLeavingTransition(String p_name);

    public boolean isLeavingTransition(Transition p_transition) throws WorkflowException;

    /**
     * Adds a transition from this node to the given one, with a generated name.
     * @return the node the transition arrives at
     */
    public Node makeTransitionToNode(Node p_node) throws WorkflowException;

    /**
     * Adds a transition with the given name from this node to the given one.
     * @return the node the transition arrives at
     */
    public Node makeTransitionToNode(Node p_node, String p_name) throws WorkflowException;

    public void removeAllTransitions() throws WorkflowException;

    /** Makes the transitions arriving at this node arrive at the given node instead */
    public void redirectArrivingTransitionsToNode(Node p_node) throws WorkflowException;

    public void removeTransition(Transition p_transition) throws WorkflowException;
}
