package com.bridelin.storageServer.admin.taskmanager;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.admin.api.SqlQueryDetails;

import java.io.Serializable;

/**
 * This class stores information about SQL query. This set also contains
 * raw SQL query and stack trace shows where query is invoked.
 *
 */
public class SqlQueryDetailedData implements Serializable, SqlQueryDetails {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/taskmanager/SqlQueryDetailedData.java#2 $");
    }
    
    /**
     * Duration and updated rows are stored as given. Only the stack trace is captured here.
     */
    public SqlQueryDetailedData(String p_sql, long p_duration, String p_parameters, int p_updatedRows) {
        m_sql = p_sql;
        m_parameters = p_parameters;
        m_duration = p_duration;
        m_updated = p_updatedRows;

        // Records the constructing thread's stack, so the object must be created on the thread
        // that ran the query to show where it was invoked.
        m_stacktrace = ServerTaskAgent.getThreadStacktrace(Thread.currentThread());
    }

    /**
     * Returns SQL query used, without parameters binding
     * @return SQL query
     */
    public String getSql() {
        return m_sql;
    }

    /**
     * Returns actual SQL query execution time
     * @return SQL query execution time in milliseconds
     */
    public long getDurationInMs() {
        return m_duration;
    }

    /**
     * Return how many rows were changed by query
     */
    public int getUpdatedRows() {
        return m_updated;
    }

    /**
     * Returns parameters for SQL queries.
     * @return String representation of SQL query parameters
     */
    public String getParameters() {
        return m_parameters;
    }

    public String getStacktrace() {
        return m_stacktrace;
    }

    /**
     * All fields are Strings or primitives, so instances serialize without extra handling.
     */
    private String m_sql;
    private long m_duration;
    private String m_parameters;
    private int m_updated;
    private String m_stacktrace;
}
