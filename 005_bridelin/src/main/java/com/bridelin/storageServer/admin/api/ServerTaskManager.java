package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.BridelinException;

import java.util.Collection;

/**
 * Finds the tasks of one server.
 */
public interface ServerTaskManager
{
    /**
     * @param p_runningLongerThan only tasks running at least this many milliseconds
     * @param p_maxNumber the largest number of tasks returned
     */
    public Collection<LogicalServerTask> getTasks(long p_runningLongerThan, int p_maxNumber) throws BridelinException;

    /** The tasks that pass the filter. */
    public Collection<LogicalServerTask> getTasks(TaskSearchFilter p_searchFilter) throws BridelinException;

    /** The task with the ID, or null if there is none. */
    public LogicalServerTask getTaskFromId(String p_taskID);
}
