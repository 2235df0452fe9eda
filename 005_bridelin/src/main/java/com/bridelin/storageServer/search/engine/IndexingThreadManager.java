/*
 * Process-wide manager that builds, starts and stops the indexing worker threads for the current
 * server group. startRunning reads the group's managed indexes and its thread configuration
 * through an admin context that it always rolls back. It creates an updater thread for each
 * existing index, plus an unorphaner thread when that feature is enabled, and the configured
 * number of content parser threads. It registers all of them before starting any. stopRunning
 * works on a snapshot of that registry, and threads can remove themselves through
 * unregisterThread. Every access to the registry list is synchronized on the single instance.
 */
package com.bridelin.storageServer.search.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.threadconfig.ThreadConfigurationImpl;
import com.bridelin.util.CleanlyStoppableThread;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.XSSLog;
import com.bridelin.util.trackers.IndexingStatisticsTracker;

import java.util.ArrayList;
import java.util.List;

public class IndexingThreadManager
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexingThreadManager.java#2 $");
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, which is then reused
     * for the life of the process.
     */
    public static synchronized IndexingThreadManager getInstance()
    {
        if(m_instance == null)
        {
            m_instance = new IndexingThreadManager();
        }
        return m_instance;
    }

    /**
     * Any exception while reading the configuration is thrown before a thread is registered or
     * started, so a failed call leaves nothing running.
     */
    public void startRunning() throws BridelinException
    {
        // All threads are created first and only started once they are registered.
        List<PeriodicDaemonThread> l_allThreads = new ArrayList<PeriodicDaemonThread>();

        ServerGroup l_current = ServerGroup.getCurrentServerGroup();

        Context l_context = null;
        try
        {
            l_context = AdminUtil.getContextForAdmin("IndexingThreadManager:startRunning");
            ((ContextImpl)l_context).setOperationTypeIfNotSet(14);

            IndexManager l_manager  = SearchConfiguration.getInstance().getIndexManager();
            SliceSet l_allIndexes = l_manager.getIndexes();
            // Index ids configured for this group that have no matching slice are logged and
            // skipped, so a stale id does not stop the other threads from starting.
            for (Integer l_boxedId : l_current.getManagedIndexesIds())
            {
                int l_indexId = l_boxedId.intValue();
                IndexSlice l_slice = l_allIndexes.getSliceById(l_indexId);
                if(l_slice != null)
                {
                    IndexUpdaterThread l_updater  = IndexUpdaterThread.newInstance(l_indexId);
                    l_allThreads.add(l_updater);
                    if(Parameters.isIndexUnorphanerEnabled())
                    {
                        IndexUnorphanerThread l_unorphaner = IndexUnorphanerThread.newInstance(l_indexId);
                        l_allThreads.add(l_unorphaner);
                    }
                }
                else
                {
                    XSSLog.log(50, "IndexingThreadManager:81", "This server has been configured to manage index with id " + l_indexId + " but it does not exist.");
                }
            }
            ThreadConfigurationImpl l_threadConfig = ThreadConfigurationImpl.getInstance();
            // A configured count of 0 creates no parser threads and also skips initializing the
            // parsed-files location.
            int l_configuredParserThreads = l_threadConfig.getConfiguredThreadCount("T_CONTENT_PARSER", l_current.getName(), l_context);
            IndexingStatisticsTracker.getInstance().trackContentParserThreadCount(l_configuredParserThreads);
            for (int i = 0; i < l_configuredParserThreads; i++)
            {
                ContentParserThread l_parser = ContentParserThread.createInstance();
                l_allThreads.add(l_parser);
            }
            if(l_configuredParserThreads > 0)
            {
                SearchConfiguration.getInstance().initializeParsedFilesLocation();
            }

            // The context is only read from, so the success path also rolls it back; setting it to
            // null stops the finally block from rolling it back a second time.
            l_context.rollbackContext();
            l_context = null;
        }
        finally
        {
            if(l_context != null)
            {
                l_context.rollbackContext();
                l_context = null;
            }
        }

        // store all created threads. Need this registry for instructing thread to stop.
        synchronized(this)
        {
            // Registering every thread before starting any means that each running thread is
            // already in the list that stopRunning and unregisterThread use.
            m_allThreads.addAll(l_allThreads);
        }

        for (PeriodicDaemonThread l_thread : l_allThreads)
        {
            l_thread.startRunning();
        }
    }

    /**
     * Stops threads from a copy taken under the lock and calls each stopRunning outside it, so a
     * thread that unregisters itself during shutdown does not change the list being iterated.
     */
    public void stopRunning()
    {
        for (CleanlyStoppableThread l_thread : getManagedThreads())
        {
            l_thread.stopRunning();
        }
    }

    /**
     * Passing a thread that is not registered leaves the list unchanged.
     */
    public synchronized void unregisterThread(PeriodicDaemonThread p_thread)
    {
        // Not a problem if thread has been already removed from the list of managed threads.
        if(m_allThreads.contains(p_thread))
        {
            m_allThreads.remove(p_thread);
        }
    }

    /**
     * Returns a new list copied under the lock, so callers can iterate it while other threads
     * register or unregister.
     */
    private synchronized List<CleanlyStoppableThread> getManagedThreads()
    {
        List<CleanlyStoppableThread> l_allThreads = new ArrayList<CleanlyStoppableThread>(m_allThreads);
        return l_allThreads;

    }

    /**
     * Registry of every thread that startRunning has created and that has not yet unregistered
     * itself.
     */
    private List<CleanlyStoppableThread> m_allThreads = new ArrayList<CleanlyStoppableThread>();

    private static IndexingThreadManager m_instance;
}
