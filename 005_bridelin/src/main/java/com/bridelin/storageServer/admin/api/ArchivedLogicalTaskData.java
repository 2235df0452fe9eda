package com.bridelin.storageServer.admin.api;

/**
 * Read-only view of an archived task's cache status, last exception text and SQL query details.
 */
public interface ArchivedLogicalTaskData {

    /** Human readable status of the read cache.
     */
    public String getReadCacheStatus();

    /** Human readable status of the changed cache.
     */
    public String getChangedCacheStatus();


    public String getLastExceptionText();

    /** has summary information about SQL query embedded..
     */
    public SqlQueryDetails getLastQuery();

    public SqlQueryDetails getLongestQuery();
    

}
