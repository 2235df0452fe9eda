package com.bridelin.workflow.api.docflow;

/**
 * The result of a search for workflows or for workflow tasks, with the number of all matches.
 */
public interface SearchResult
{
    /** Returns the workflows found; empty for a task search */
    public WorkflowInstance[] getFoundWorkflows();

    /** Returns the tasks found; empty for a workflow search */
    public WorkflowTaskInstance[] getFoundTasks();

    /**
     * Returns how many workflows match in all, not only those returned.
     */
    public int getNumberOfAllMatchingWorkflows();

    /**
     * Returns how many tasks match in all, not only those returned.
     */
    public int getNumberOfAllMatchingTasks();
}
