package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;

import java.sql.Timestamp;

/**
 * A task (an operation run for a user) on a server, seen either locally or through a remote
 * server. Its running details and its archived data are read on demand.
 */
public interface LogicalServerTask
{
    /**
     * This getter, isDataConsistent and getServer are the only members that declare no exception.
     */
    public String getTaskId();

    /** The user the task runs for. */
    public UserBase getTaskOwner() throws BridelinException;

    public Timestamp getStartTime() throws BridelinException;

    /** The finish time, or null while the task runs. */
    public Timestamp getFinishTime() throws BridelinException;

    /** Does the task span more than one transaction? */
    public boolean isMultiTransaction() throws BridelinException;

    /** The code of the logical operation the task performs. */
    public int getOperationType() throws BridelinException;

    /** May the task be killed? */
    public boolean canBeKilled() throws BridelinException;

    /**
     * Ask the task to stop.
     *
     * @return true if the request was accepted
     */
    public boolean requestKill() throws BridelinException;

    public boolean isRunning() throws BridelinException;

    /**
     * Separate from isRunning. After requestKill a task can still be running with the kill
     * requested.
     */
    public boolean isKillRequested() throws BridelinException;

    public boolean hasSuperuserPermissions() throws BridelinException;

    /** Were the task's data read consistently? */
    public boolean isDataConsistent();

    public String getThreadName() throws BridelinException;

    /**
     * The query, its duration and the stack trace describe the task at the moment of the call.
     */
    public String getCurrentlyExecutedQuery() throws BridelinException;

    public long getCurrentlyExecutedQueryDuration() throws BridelinException;

    public String getCurrentStacktrace() throws BridelinException;

    /** The data kept about the task once it has finished. */
    public ArchivedLogicalTaskData getArchivedData() throws BridelinException;

    /** The details of the running task. */
    public DetailLogicalTaskData getDetailTaskData() throws BridelinException;

    /** The server the task runs on. */
    public Server getServer();
}
