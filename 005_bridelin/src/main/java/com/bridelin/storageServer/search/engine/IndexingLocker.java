package com.bridelin.storageServer.search.engine;

import com.bridelin.common.MultipleAppServerProgram;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.threadconfig.ThreadManager;
import com.bridelin.util.CleanlyStoppableThread;

/**
 * Locking implementation for the ContentSearch engine.  It's recommended to use the
 * thread specific methods in this class to prevent race conditions.
 */
public class IndexingLocker
{
    /**
     * Locks the instance of {@code IndexUpdaterThread} managing
     * the specified index.
     * @param p_indexId index ID
     * @param p_threadInstance thread instance
     * @return context if the lock was acquired, null otherwise
     * @throws BridelinException on failure
     */
    public static Context lockIndexUpdater(int p_indexId, IndexUpdaterThread p_threadInstance) throws BridelinException
    {
        // The lock name includes the index id, so there is one updater per index across all app
        // servers.
        return lockIndexingThread(INDEX_UPDATER_LOCK, p_indexId, p_threadInstance);
    }

    /**
     * Locks the instance of {@code IndexUnorphanerThread} managing
     * the specified index.
     * @param p_indexId index ID
     * @param p_threadInstance thread instance
     * @return context if the lock was acquired, null otherwise
     * @throws BridelinException on failure
     */
    public static Context lockIndexUnorphaner(int p_indexId, IndexUnorphanerThread p_threadInstance) throws BridelinException
    {
        return lockIndexingThread(INDEX_UNORPHANER_LOCK, p_indexId, p_threadInstance);
    }

    /**
     * Locks the instance of {@code IndexMaintenanceThread} - this instance is
     * shared across all the instances of class {@code IndexMaintenanceThread}.
     * @param p_poolId pool ID
     * @param p_threadInstance thread instance
     * @return context if the lock was acquired, null otherwise
     * @throws BridelinException on failure
     */
    public static Context lockMaintainer(String p_poolId, IndexMaintenanceThread p_threadInstance) throws BridelinException
    {
        // The maintainer lock is keyed by pool id and allows a tolerance of two minutes. It is
        // scheduled by ThreadManager, not by the exclusive lock used for updaters.
        return ThreadManager.getInstance().noteThreadRunIfSchedulableForNow(
                 "T_INDEX_MAINT", p_poolId, MAINTAINER_TOLERANCE, true, p_threadInstance);
    }

    /**
     * Locks the index for commits to it.
     *
     * @param p_indexId index ID
     * @param p_timeout timeout
     * @return context if the lock was acquired, null otherwise
     * @throws BridelinException on failure
     */
    public static Context lockLuceneCommits(int p_indexId, long p_timeout) throws BridelinException
    {
        // The commit lock is separate from the thread locks and uses the caller's timeout. No
        // owning thread is recorded.
        return MultipleAppServerProgram.getExclusiveLock(INDEX_COMMITS_LOCK + "-" + p_indexId, null, p_timeout);
    }

    public static Context lockIndexingThread(String p_prefix, int p_indexId, CleanlyStoppableThread p_threadInstance) throws BridelinException
    {
        // The lock name is the prefix, a dash and the index id, for example T_IDX_UPDATER-5. The
        // tolerance is INDEXING_TOLERANCE, 3 s.
        return MultipleAppServerProgram.getExclusiveLock(p_prefix + "-" + p_indexId, p_threadInstance, INDEXING_TOLERANCE);
    }

    private static final String INDEX_UPDATER_LOCK = "T_IDX_UPDATER";
    private static final String INDEX_UNORPHANER_LOCK = "T_IDX_UNORPHANER";
    private static final String INDEX_COMMITS_LOCK = "LUCENE_COMMIT_LOCK";
    private static final long INDEXING_TOLERANCE = 3 * 1000;  // 3 s
    private static final long MAINTAINER_TOLERANCE = 2L * 60L * 1000L;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexingLocker.java#2 $");
    }
}
