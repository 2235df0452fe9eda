package com.bridelin.workflow.api.graph.def;

import com.bridelin.workflow.api.WorkflowException;

/**
 * A node that waits for parallel branches; arriving transitions marked optional need not be
 * taken for the join to proceed.
 */
public interface JoinNode extends Node
{
    /**
     * Returns true if the named arriving transition need not be taken.
     */
    public boolean isTransitionOptional(String p_transitionName);

    /**
     * Marks the named arriving transition as optional for the join.
     */
    public void setTransitionOptional(String p_transitionName) throws WorkflowException;
}
