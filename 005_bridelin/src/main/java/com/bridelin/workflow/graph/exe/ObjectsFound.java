package com.bridelin.workflow.graph.exe;

import com.bridelin.workflow.api.graph.exe.TaskInstance;

/**
 * The result of a search for processes or tasks.
 */
public interface ObjectsFound
{
    /** Returns the number of all matches, also those not loaded */
    public int getNumberOfTotalMatches();

    /** Returns the processes found; empty for a task search */
    public ProcessInstance[] getProcesses();

    /** Returns the tasks found; empty for a process search */
    public TaskInstance[] getTasks();
}
