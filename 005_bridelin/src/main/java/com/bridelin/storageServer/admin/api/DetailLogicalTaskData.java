/*
 * Read-only diagnostics for one logical task. They cover the query running now and how long it has
 * run, stack traces, counts and durations of transactions and SQL queries, read-file cache sizes,
 * context holders, where the context was created, and the time of the snapshot.
 */
package com.bridelin.storageServer.admin.api;

import com.bridelin.common.api.BridelinException;

import java.sql.Timestamp;

public interface DetailLogicalTaskData
{
    String getCurrentlyExecutedQuery() throws BridelinException;

    long getCurrentlyExecutedQueryDuration() throws BridelinException;

    String getFirstSqlStacktrace() throws BridelinException;

    String getCurrentStacktrace() throws BridelinException;

    int getNumberOfTransactions() throws BridelinException;

    /**
     * This is the only getter that does not declare BridelinException.
     */
    boolean wasLastTransactionCommitted();

    int getReadFileCacheSize() throws BridelinException;

    int getReadFileCacheMaxSize() throws BridelinException;

    int getContextHolderCount() throws BridelinException;

    int getNumberOfSqlQueries() throws BridelinException;

    long getLongestTransactionDuration() throws BridelinException;

    long getLongestQueryDuration() throws BridelinException;

    long getCurrentTransactionDuration() throws BridelinException;

    Timestamp getSnapshotTime() throws BridelinException;

    String getContextCreationLocation() throws BridelinException;

}
