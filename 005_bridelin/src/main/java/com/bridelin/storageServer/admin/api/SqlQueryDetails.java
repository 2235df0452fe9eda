package com.bridelin.storageServer.admin.api;

/**
 * An SQL query run by a task: its text, its parameters, how long it ran, how many rows it changed
 * and where it was called from.
 */
public interface SqlQueryDetails
{
    public String getSql();

    /**
     * The parameters come as one string, not as a list.
     */
    public String getParameters();

    public long getDurationInMs();

    public int getUpdatedRows();

    public String getStacktrace();
}
