package com.bridelin.storageServer.search.engine;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.search.engine.sql.IndexingQueueManagerSql;
import com.bridelin.util.api.ApirunUtility;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

/**
 * Interface for accessing an indexing queue restricted by a set of request restrictions
 */
public interface QueueAccessStrategy
{
    /**
     * Initializes strategy, by setting parameters so queue is internally reduced.
     * @param p_targetSlice - slice to restrict to, or null if not restricting to single slice
     * @param p_validIndexes - Set of indexes that exist in valid index set
     * @param p_deletedIndexeses - designates if we are restricting on deleted indexes
     * @param p_deletedPaths - designates if we are restricting on deleted paths
     * @param p_targetTime - timestamp to which we should do reduction on
     * @param p_youngerThanTimestamp - described if items are younger or older than p_targetTime of interest
     * @param p_requestSource - source request should have
     * @param p_parentPathId - request should have this parent path id
     */
    void initialize(IndexSlice p_targetSlice, Set<Integer> p_validIndexes, boolean p_deletedIndexeses, boolean p_deletedPaths, Timestamp p_targetTime, boolean p_youngerThanTimestamp, IndexingRequest.RequestSource p_requestSource, int p_parentPathId);


    /**
     * Returns internal strategy collection
     * @return internal strategy collection
     */
    List<IndexingQueueManagerSql.RequestRestriction> getRestrictions();

    /**
     * Gets the queue size for the manager restrictions.
     * @param p_context The security context.
     * @return The queue size
     * @throws BridelinException
     */
    long getQueueSize(Context p_context) throws BridelinException;

    /**
     * Logs the queue size.
     * @param p_queueSize The queue size to log.
     * @param p_script The script tracking log messages.
     */
    void logQueueSize(long p_queueSize, ApirunUtility p_script);

    /**
     * Write dump of the pending queue.
     * @param p_script The script tracking log messages.
     * @param p_context Security context to configuration.
     * @throws BridelinException
     */
    void dumpQueue(ApirunUtility p_script, Context p_context) throws BridelinException;

    /**
     * Deletes the queued requests matching the restrictions.
     * @param l_script The script tracking log messages.
     * @throws BridelinException If the purge fails
     */
    void purgeQueue(ApirunUtility l_script) throws BridelinException;
}
