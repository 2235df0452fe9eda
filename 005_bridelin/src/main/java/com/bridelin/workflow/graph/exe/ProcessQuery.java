package com.bridelin.workflow.graph.exe;

/**
 * A query matching processes that meet all of its criteria.
 */
public interface ProcessQuery
{
    /** Adds a new, empty criterion to the query */
    public ProcessQueryCriterion addCriterion();

    /**
     * The criteria added by addCriterion; a process must meet all of them to match.
     */
    public ProcessQueryCriterion[] getCriteria();
}
