/*
 * Runs a periodic daemon, one per Lucene index id, that drains that index's pending add/update and
 * removal requests into the index. Each run of performAction takes the cluster-wide updater lock
 * for the id, checks that search is ready and the index is mounted, and resolves the slice and its
 * driver. It then lists the document stores with pending requests, plus a pseudo-name for the
 * removal queue, and opens the driver for write. It loops over processDocstores until nothing is
 * pending, the 30-minute run budget is spent, or the thread stops. Each request is committed on
 * its own admin context, and the index is closed and reopened periodically so its write lock is
 * released now and then.
 */
package com.bridelin.storageServer.search.engine;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.CriticalErrorReporterImpl;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.ContentParserUtil;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.IndexSliceImpl;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.document.DocumentToIndex;
import com.bridelin.util.MessageBundleImpl;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.trackers.IndexingStatisticsTracker;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;

/**
 * A single thread that takes indexing requests from table {@code IndexingRequest} and processes them (i.e.
 * adds the document to, or removes it from, the specific Lucene index). One thread instance is created for each Lucene index.
 */
public class IndexUpdaterThread
extends PeriodicDaemonThread
{
    /**
     * Counts requests that processDocumentStore finished after an indexing attempt; removal-queue
     * entries and requests dropped before indexing (sentinel path, removal, missing entry,
     * vanished row) are not counted.
     */
    private long m_processedDocumentsTotal = 0L;
    /**
     * Built once in the constructor and registered as this thread's logging name at the start of
     * every run.
     */
    private final String m_loggingName;
    /**
     * Selects the slice from the index manager and forms both the thread name and the updater lock
     * key.
     */
    private final int m_managedIndexId;
    /**
     * Time of the last filesystem offset check; starting at 0 makes the first check happen on the
     * first loop pass over a valid slice.
     */
    private final AtomicLong m_lastOffsetChecked = new AtomicLong(0L);

    /**
     * Returns the total number of documents processed since
     * this thread was spawned.
     * @return the number of processed documents
     */
    public long getTotalProcessedDocuments()
    {
        // Read without synchronization while the updater thread itself increments the counter.
        return m_processedDocumentsTotal;
    }

    @Override
    public synchronized void stopRunning()
    {
        // The base class is stopped first; then the thread is removed from the manager's registry
        // and killed, all under this object's monitor.
        super.stopRunning();
        IndexingThreadManager.getInstance().unregisterThread(this);
        kill();
    }

    @Override
    protected boolean isInterruptible()
    {
        // Tells the base class that this thread is not interruptible.
        return false;
    }

    // ----------------------------------------------------
    // PeriodicDaemonThread methods

    @Override
    protected long getInitialPeriodicRunIntervalMillis()
    {
        // The first periodic run happens after SLEEP_TIME (15 s), the same pause used between
        // runs.
        return SLEEP_TIME;
    }

    @Override
    protected void logError(String p_strLoc, String p_strMsg) {
        // Level 50 is used for every error this thread logs, with or without an exception.
        XSSLog.log(50, p_strLoc, p_strMsg);
    }

    @Override
    protected void logError(String p_strLoc, String p_strMsg, Throwable p_e)
    {
        XSSLog.logException(50, p_strLoc, p_strMsg, p_e);
    }

    @Override
    protected void logInfo(String p_strLoc, String p_strMsg)
    {
        // Info messages are only written when info logging is switched on globally.
        if (XSSLog.m_bInfo) {
            XSSLog.log(49, p_strLoc, p_strMsg);
        }
    }

    @Override
    protected void logTrace(String p_strLoc, String p_strMsg)
    {
        // Trace messages need the search-trace flag, so the string concatenation in callers still
        // runs even when nothing is logged.
        if (XSSLog.m_bSearchTrace) {
            XSSLog.log(48, p_strLoc, p_strMsg);
        }
    }


    @Override
    protected void performAction()
    {
        // Registration happens on each run because the base class calls performAction repeatedly
        // on this same thread.
        XSSLog.registerThreadForLogging(m_loggingName);

        // The three locals are declared outside the try blocks so the nested finally clauses can
        // release the lock and close the driver on every exit path.
        Context l_threadLockingContext = null;
        LuceneDriver l_driver = null;
        boolean l_opened = false;
        try {
            try {
                try {
                    // acquire the per-index updater lock
                    l_threadLockingContext = IndexingLocker.lockIndexUpdater(m_managedIndexId, this);

                    // The lock call returns null when another thread or app server holds the
                    // updater lock for this index id, so this run does nothing.
                    if (l_threadLockingContext == null) {
                        return;
                    }

                    // make sure the right path → use default if necessary
                    SearchConfiguration.getInstance().initializeParsedFilesLocation();

                    // check index mounted properly
                    if (!SearchConfiguration.getInstance().isSearchReady() ||
                            !SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.INDEXING)) {
                        // Each early return still passes through both finally blocks, which commit
                        // the lock context; the driver is not closed because l_opened is still
                        // false.
                        return;
                    }

                    // The cast is needed because getLuceneDriver is available on IndexSliceImpl,
                    // not on the IndexSlice interface.
                    IndexSliceImpl l_managedSlice = (IndexSliceImpl)getManagedIndexSlice();

                    // A null slice means the id is no longer in the index manager's slice set.
                    if (l_managedSlice == null) {
                        return;
                    }

                    l_driver = l_managedSlice.getLuceneDriver();

                    // An invalid driver has been invalidated from outside, so writing is not
                    // attempted.
                    if ((l_driver == null) || (!l_driver.isValid())) {
                        return;
                    }

                    // This start time bounds the whole run; processDocstores and both per-store
                    // methods measure MAX_TIME_PER_SYSTEM against it.
                    long l_startTime = System.currentTimeMillis();
                    // The list contains GLOBAL_DB_NAME when the removal queue has entries, and is
                    // empty when there is no work, in which case the index is never opened.
                    List<String> l_names = getDocstoresWithPendingRequests(l_managedSlice);
                    if (!l_names.isEmpty()) {
                        // open for write
                        l_opened = l_driver.openForWrite(this, INDEX_LOCK_TIMEOUT);
                        // openForWrite waits up to INDEX_LOCK_TIMEOUT (10 s); on failure the run
                        // ends without touching the index.
                        if (!l_opened) {
                            return;
                        }

                        // The loop stops as soon as any condition fails, for example 30 minutes
                        // after l_startTime even if requests remain; those are handled on a later
                        // run.
                        while (!l_names.isEmpty() && (System.currentTimeMillis() - l_startTime < MAX_TIME_PER_SYSTEM) &&
                                isRunning() &&
                                l_driver.isIndexValidAndOpenedForWrite() &&
                                SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.INDEXING)) {

                            // Called on every pass, but the method itself limits the real check to
                            // once every 15 minutes.
                            checkIndexLocationTimeOffset(l_managedSlice);

                            processDocstores(l_startTime, l_names, l_driver);
                            // The list is rebuilt because new requests may have arrived and
                            // processed stores may now be empty.
                            l_names = getDocstoresWithPendingRequests(l_managedSlice);
                        }
                    }
                    // On the normal path the pending writes are committed while closing. The
                    // driver is then nulled at the next step so the finally block does not close
                    // it a second time.
                    if (l_opened && l_driver.isOpenedForWrite()) {
                        l_driver.closeForWrite(LuceneDriver.CloseStrategy.COMMIT);
                    }
                    l_driver = null;
                } finally {
                    // Reached with a non-null driver only when the try body threw or returned
                    // early after opening; the driver is then closed with COMMIT rather than being
                    // invalidated.
                    if (l_opened && (l_driver != null) && (l_driver.isOpenedForWrite())) {
                        // if there is an exception, we do not want to make the lucene driver invalid, we just want to close the index
                        // for writing in case it is open.
                        l_driver.closeForWrite(LuceneDriver.CloseStrategy.COMMIT);
                    }
                }
            } finally {
                // The context obtained with the updater lock is committed on every exit path,
                // including the early returns.
                if (l_threadLockingContext != null) {
                    l_threadLockingContext.commitContext();
                    l_threadLockingContext = null;
                }
            }
        } catch (BridelinException l_xe) {
            // Only BridelinException is caught and logged here; other exceptions leave
            // performAction and reach the base class.
            logError("IndexUpdaterThread:139", "Error while updating index", l_xe);
        }
    }


    /** @exclude */
    static IndexUpdaterThread newInstance(int p_indexId)
    {
        // Package-private factory; the constructor is private, so instances are created only
        // through this method.
        return new IndexUpdaterThread(p_indexId);
    }


    private IndexUpdaterThread(int p_indexId)
    {
        // For index id 3 the thread name becomes IndexUpdaterThread3.
        super(THREAD_NAME + p_indexId);
        // The logging name uses a unique id from IndexingRequestManager rather than the index id.
        m_loggingName = LOGGING_PREFIX + IndexingRequestManager.getUniqueIdForThreadNames();
        m_managedIndexId = p_indexId;
    }

    /**
     * Visits each pending store at most once per call, in random order, and stops early once the
     * run budget is gone or writing is no longer possible.
     */
    private void processDocstores(long p_allDocstoresStartTime, List<String> p_pendingDocstores, LuceneDriver p_driver)
        throws BridelinException
    {
        // Evaluated before the empty check, so an already exhausted budget skips the loop
        // entirely.
        boolean l_finishedBeforeTimeout = System.currentTimeMillis() - p_allDocstoresStartTime < MAX_TIME_PER_SYSTEM;
        if (p_pendingDocstores.isEmpty()) {
            return;
        }

        // randomize to work on different docstores unless all are processed in the same round
        Collections.shuffle(p_pendingDocstores);
        // The list was shuffled in place just above; with stores capped at 60 s each and the run
        // at 30 min, shuffling keeps the same stores from always being served first when the
        // budget runs out.
        Iterator<String> l_it = p_pendingDocstores.iterator();

        while (l_finishedBeforeTimeout && l_it.hasNext() && isRunning() && p_driver.isIndexValidAndOpenedForWrite() &&
                SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.INDEXING)) {

            String l_dsName = l_it.next();
            long l_docstoreStartTime = System.currentTimeMillis();
            // The removal queue is not a real document store; it appears in the list only under
            // the GLOBAL_DB_NAME pseudo-name.
            if (GLOBAL_DB_NAME.equals(l_dsName)) {
                processRemovalTable(l_docstoreStartTime, p_allDocstoresStartTime, p_driver);
            } else {
                processDocumentStore(l_dsName, l_docstoreStartTime, p_allDocstoresStartTime, p_driver);
            }
            // Elapsed time is re-measured after each store so a long store ends the call before
            // the next one starts.
            l_finishedBeforeTimeout = System.currentTimeMillis() - p_allDocstoresStartTime < MAX_TIME_PER_SYSTEM;
        }
    }

    /**
     * Dequeues removal requests one at a time, removes the matching documents from the index when
     * shouldRemove agrees, and commits each dequeue separately.
     */
    private void processRemovalTable(long p_docstoreStartTime, long p_allDocstoresStartTime, LuceneDriver p_driver)
        throws BridelinException
    {
        // Both elapsed values start at 0, so the first loop test always passes the time check.
        long l_systemTimeElapsed = 0L;
        long l_globalTimeElapsed = 0L;
        int l_processedDocuments = 0;

        Context l_adminContext = null;
        try {
            // A fresh admin context is used for the database side; uncommitted work in it is
            // rolled back in the finally block.
            l_adminContext = AdminUtil.getContextForAdmin("IndexUpdaterThread:processRemovalTable");

            // setting the operation type
            ((ContextImpl)l_adminContext).setOperationTypeIfNotSet(14);

            logTrace("IndexUpdaterThread:214", "Processing requests for removal");
            IndexSlice l_managedSlice = getManagedIndexSlice();
            // hasEnoughTime receives the per-store elapsed time first, compared to
            // MAX_TIME_PER_DOCSTORE (60 s), and the run elapsed time second, compared to
            // MAX_TIME_PER_SYSTEM.
            while (l_managedSlice != null && hasEnoughTime(l_globalTimeElapsed, l_systemTimeElapsed) &&
                    IndexingRequestManager.getInstance().hasPendingRemoveRequest(l_managedSlice, l_adminContext) &&
                    isRunning() && p_driver.isIndexValidAndOpenedForWrite() &&
                    SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.INDEXING)) {

                if (!p_driver.isValid()) { // even if we own the lock, we have to check that it has not been invalidated
                    return;          // from the outside
                }

                // Fetching and dequeuing happen in one call, and the dequeue only becomes
                // permanent at the commit below. If removeDocument throws, the rollback in finally
                // leaves the request queued.
                IndexEntryToRemove l_toRemove = IndexingRequestManager.getInstance().getAndRemoveNextRemoved(l_managedSlice, l_adminContext);
                if (l_toRemove == null) {
                    logInfo("IndexUpdaterThread:226", "Removal request not found.");
                    break;
                }

                long l_requestProcessingStarted = System.currentTimeMillis();

                // When the path is still covered and wanted in the index, the request is just
                // dequeued without touching the index.
                if (shouldRemove(l_managedSlice, l_toRemove.getFullPath(), l_toRemove.getVirtualServer(), l_adminContext)) {
                    logTrace("IndexUpdaterThread:227", "Removing " + l_toRemove.getFullPath() + "  (VS:" + l_toRemove.getVirtualServer().getName() + ") from index");

                    // here we have to physcially remove the document from the index
                    p_driver.removeDocument(l_toRemove.getFullPath(), l_toRemove.getVirtualServer());
                }

                // Committing per request means every dequeued removal already applied survives a
                // later failure in the same loop.
                l_adminContext.commitContext();
                l_processedDocuments += 1;

                IndexingStatisticsTracker.getInstance().trackRequestProcessedInUpdater(l_requestProcessingStarted, System.currentTimeMillis());

                // release lock on index now and then so that admin can close or delete it
                if (l_processedDocuments % SearchConfiguration.getInstance().getIndexLockReleaseInterval() == 0) {
                    // If the write lock cannot be reacquired the driver is left closed, which also
                    // stops the loops in processDocstores and performAction.
                    if (!reopenIndex(p_driver)) {
                        break;
                    }
                }

                // Both values are refreshed at the end of each pass, so the next loop test sees
                // the time used by the request just handled.
                l_systemTimeElapsed = System.currentTimeMillis() - p_allDocstoresStartTime;
                l_globalTimeElapsed = System.currentTimeMillis() - p_docstoreStartTime;
            }
        } finally {
            // Rollback discards anything not yet committed, such as a dequeue whose index removal
            // threw.
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
                l_adminContext = null;
            }
        }
    }

    /**
     * Handles one store's indexing requests in order: drop sentinel rows, remove entries that
     * should not be indexed, drop requests whose entry is gone, otherwise extract the content and
     * add or update the document, then delete the request row.
     */
    private void processDocumentStore(String p_docstoreName, long p_docstoreStartTime, long p_allDocstoresStartTime, LuceneDriver p_driver)
        throws BridelinException
    {
        long l_systemTimeElapsed = 0L;
        long l_docstoreTimeElapsed = 0L;
        Context l_adminContext = null;

        try {
            l_adminContext = AdminUtil.getContextForAdmin("IndexUpdaterThread:processDocumentStore");

            // setting the operation type
            ((ContextImpl)l_adminContext).setOperationTypeIfNotSet(14);

            // An unknown store name yields null, which keeps the loop from running at all.
            DocumentStore l_docstore = DocumentStore.findDocumentStore(p_docstoreName, l_adminContext);

            int l_processedDocuments = 0;
            IndexSlice l_managedSlice = getManagedIndexSlice();

            // The time values tested here were measured at the start of the previous pass, so a
            // request can start just after a limit is reached.
            while (l_docstore != null && l_managedSlice != null && hasEnoughTime(l_docstoreTimeElapsed, l_systemTimeElapsed) &&
                    IndexingRequestManager.getInstance().hasPendingIndexingRequests(l_managedSlice, l_docstore, l_adminContext) &&
                    isRunning() && p_driver.isIndexValidAndOpenedForWrite() &&
                    SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.INDEXING)) {

                // Unlike processRemovalTable, the elapsed times are taken at the top of each pass,
                // before the request is fetched.
                l_systemTimeElapsed = System.currentTimeMillis() - p_allDocstoresStartTime;
                l_docstoreTimeElapsed = System.currentTimeMillis() - p_docstoreStartTime;

                IndexingRequest l_req = IndexingRequestManager.getInstance().
                        getNextIndexingRowToProcess(l_docstore, l_managedSlice, l_adminContext);

                // No row to process despite the pending check ends this store for the current
                // round.
                if (l_req == null) {
                    break;
                }

                long l_requestProcessingStarted = System.currentTimeMillis();
                logTrace("IndexUpdaterThread:279", "Processing indexing request [ " +
                        l_req.getId().getRequestId() + "] for " + l_req.getFullPath() + " at virtual server " +
                        l_req.getVirtualServer().getName());

                // The sentinel row is deleted without touching the index and is not counted toward
                // the lock-release interval.
                if ("#####".equals(l_req.getFullPath())) {
                    // request without a real document path: just drop it
                    l_req.delete();
                    l_adminContext.commitContext();
                    continue;
                }

                // Removal here deletes both the index document and the request row, then commits
                // them together.
                if (shouldRemove(l_managedSlice, l_req.getFullPath(), l_req.getVirtualServer(), l_adminContext)) {
                    logTrace("IndexUpdaterThread:299", "Removing " + l_req.getFullPath() + "  (VS:" + l_req.getVirtualServer().getName() + ") from index");

                    // here we have to physcially remove the document from the index
                    p_driver.removeDocument(l_req.getFullPath(), l_req.getVirtualServer());
                    l_req.delete();
                    l_adminContext.commitContext();
                    continue;
                }

                // A request whose file system entry no longer exists cannot be indexed, so only
                // its row is removed.
                FileSystemEntry l_entry = FileSystem.findEntry(l_req.getVirtualServer(), l_req.getFullPath(), false, l_adminContext);
                if (l_entry == null) {
                    // an addition request that is no longer valid
                    l_req.delete();
                    l_adminContext.commitContext();
                    continue;
                }

                // A missing parsed-files directory ends the whole store; the current request stays
                // queued because nothing was committed for it.
                if (!ContentParserUtil.pathExists(SearchConfiguration.getInstance().getParsedFilesLocation())) {
                    logError("IndexUpdaterThread:297", "Parsed files storage location: " + SearchConfiguration.getInstance().getParsedFilesLocation() + " does not exist.");
                    return;
                }

                String l_filePath = null;
                // When the request has no parsed file name, a null path is passed to extraction.
                if (StringUtils.isNotBlank(l_req.getParsedFileName())) {
                    // the full file path for the parsed file is needed
                    l_filePath = ContentParserUtil.getParsedFilePath(SearchConfiguration.getInstance().getParsedFilesLocation(), l_req.getParsedFileName());
                }

                DocumentToIndex l_doc = null;
                // The id is kept separately because l_req is set to null before the row is
                // reloaded for deletion.
                IndexingRequestId l_reqId = l_req.getId();
                try {
                    try
                    {
                        // If extraction fails, l_doc stays null: nothing is written to the index,
                        // but the request row is still deleted further down.
                        l_doc = LuceneDriver.getIndexingDataFromEntry(l_entry, l_filePath, l_req.getDigest(), l_adminContext);
                    } catch (BridelinException l_xe) {
                        // extraction failed: track it and go on, the request is still removed below
                        l_adminContext.rollbackContext();

                        // The extraction failure is counted as a content I/O error, and the
                        // exception text appears only in trace output.
                        IndexingStatisticsTracker.getInstance().trackNewContentIOError();

                        if (XSSLog.m_bSearchTrace) {
                            logTrace("IndexUpdaterThread:333", "Failed to extract indexing data from " + l_req.getVirtualServer().getName() + ":" + l_req.getFullPath() + ". " + l_xe.getMessage());
                        }
                    }

                    // initialize here to help GC
                    l_req = null;

                    // check again if it is ok to write to index before doing the write
                    // if this has become false here, we do not raise exception but go on to finally block
                    // and return since the indexing driver has been invalidated from the outside
                    if (!p_driver.isIndexValidAndOpenedForWrite() || !isRunning()) {
                        // rolling back
                        l_adminContext.rollbackContext();
                        // Leaving here leaves the request row in place, so it is retried on a
                        // later run.
                        break;
                    }

                    // l_doc is null only after a failed extraction.
                    if (l_doc !=null) {
                        SearchConfiguration l_searchConfig = SearchConfiguration.getInstance();

                        // The target status is asked for again so the driver can be told whether
                        // to store content. For example, SR_WITH_CONTENT passes true and any other
                        // status passes false.
                        SearchConfiguration.IndexEntryTargetStatus l_status = l_searchConfig.shouldBeInIndex(l_entry.getName(),
                                l_entry.getVirtualServer(), l_adminContext);

                        logTrace("IndexUpdaterThread:302", "Adding " + l_doc.getFullPath() + " to index [" + m_managedIndexId + "]");
                        p_driver.addOrUpdateDocument(l_doc, SearchConfiguration.IndexEntryTargetStatus.SR_WITH_CONTENT.equals(l_status));
                    }
                } finally {
                    // The content reader is closed whether or not addOrUpdateDocument succeeded; a
                    // close failure is logged and does not stop processing.
                    try {
                        if ((l_doc != null) && (l_doc.getContentReader() != null)) {
                            l_doc.getContentReader().close();
                        }
                    } catch (IOException l_ioe) {
                        logError("IndexUpdaterThread:358", "Could not close reader for: " + l_filePath, l_ioe);
                    }
                }

                // the request has been handled, now delete it from the database

                IndexingRequest l_toDelete = IndexingRequest.loadRequest(l_reqId, IndexingRequestManager.ProcessingMode.INDEXING,  l_adminContext);
                // The row is reloaded by id in INDEXING mode; if it has gone, the loop continues
                // without committing or counting it.
                if (l_toDelete == null) {
                    // the request is no longer in the database; ignore it and go on
                    logInfo("IndexUpdaterThread:342", "Indexing request with id " + l_reqId + " has been deleted unexpectedly.");
                    continue;
                }
                // The insert time is read before deletion so the tracker can record the delay from
                // queuing to indexing.
                long l_inserted = l_toDelete.getInserted().getTime();
                l_toDelete.delete();
                // This commit makes the row deletion permanent; the index write becomes visible
                // only at the next close with COMMIT.
                l_adminContext.commitContext();

                IndexingStatisticsTracker.getInstance().trackRequestInsertedIntoLucene(l_inserted, System.currentTimeMillis());
                IndexingStatisticsTracker.getInstance().trackRequestProcessedInUpdater(l_requestProcessingStarted, System.currentTimeMillis());

                m_processedDocumentsTotal += 1;
                l_processedDocuments += 1;

                // release lock on index now and then so that admin can close or delete it
                if (l_processedDocuments % SearchConfiguration.getInstance().getIndexLockReleaseInterval() == 0) {
                    if (!reopenIndex(p_driver)) {
                        break;
                    }
                }
            }
        } catch (InstanceOutOfSyncException l_ios) {
            // the indexing request is no longer in the database; let the thread go on running
            logInfo("IndexUpdaterThread:342", "Indexing request with id " + l_ios.getCausingWorkflowId() + " has been deleted unexpectedly.");
        } finally {
            // Rollback discards work not yet committed, for example after a break or an exception.
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
                l_adminContext = null;
            }
        }
    }

    /**
     * Returns true when the path lies outside the slice or the configuration says SR_NOT_AT_ALL. A
     * covered path whose status is SR_WITH_CONTENT, for example, returns false and is indexed.
     */
    private boolean shouldRemove(IndexSlice p_managedSlice, String p_fullPath, VirtualServer p_virtualServer, Context p_context)
        throws BridelinException
    {
        // this must be removed straight away -> not managed by the slice
        if (!p_managedSlice.covers(new IndexingPath(p_fullPath, p_virtualServer))) {
            return true;
        }

        SearchConfiguration l_searchConfig = SearchConfiguration.getInstance();

        // The status comes from the search configuration for this path and virtual server.
        SearchConfiguration.IndexEntryTargetStatus l_status = l_searchConfig.shouldBeInIndex(p_fullPath, p_virtualServer, p_context);

        // remove only if not to be in index at all
        return SearchConfiguration.IndexEntryTargetStatus.SR_NOT_AT_ALL.equals(l_status);
    }

    /**
     * Builds a new mutable list of store names with pending requests for the slice, appending
     * GLOBAL_DB_NAME last when removals are pending.
     */
    private List<String> getDocstoresWithPendingRequests(IndexSlice p_managedSlice)
        throws BridelinException
    {
        Context l_adminContext = null;
        try {
            l_adminContext = AdminUtil.getContextForAdmin("pendingRequests");

            // setting the operation type
            ((ContextImpl)l_adminContext).setOperationTypeIfNotSet(14);

            // A new ArrayList is returned so callers can shuffle and replace it freely.
            List<String> l_pending = new ArrayList<String>();
            List<String> l_names = Arrays.asList(DocumentStore.getAllDocumentStoreNames(l_adminContext));

            // A null slice yields an empty list, which makes performAction skip opening the index.
            if (p_managedSlice != null) {
                for (String l_dsName : l_names) {
                    DocumentStore l_store = DocumentStore.findDocumentStore(l_dsName, l_adminContext);
                    if ((l_store != null) && (IndexingRequestManager.getInstance().hasPendingIndexingRequests(p_managedSlice, l_store, l_adminContext))) {
                        l_pending.add(l_dsName);
                    }
                }
                if (IndexingRequestManager.getInstance().hasPendingRemoveRequest(p_managedSlice, l_adminContext)) {
                    l_pending.add(GLOBAL_DB_NAME);
                }
            }
            return l_pending;
        } finally {
            // The context is only used for reads, so it is always rolled back.
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
            }
        }
    }

    /**
     * Returns false when the write lock is not regained within INDEX_LOCK_TIMEOUT, leaving the
     * driver closed for write.
     */
    private boolean reopenIndex(LuceneDriver p_driver)
        throws BridelinException
    {
        // this will return the lock on the index so that the Admin can close or delete the index if needed
        // the commit implied in the close allows to see documents already indexed and to remove them from the indexing requests
        p_driver.closeForWrite(LuceneDriver.CloseStrategy.COMMIT);
        // Between close and reopen other holders get a chance to take the index lock.
        return p_driver.openForWrite(this, INDEX_LOCK_TIMEOUT);
    }


    private IndexSlice getManagedIndexSlice() throws BridelinException
    {

        SearchConfiguration l_config = SearchConfiguration.getInstance();
        IndexManager l_mgr = l_config.getIndexManager();
        SliceSet l_allIndexes = l_mgr.getIndexes();

        // Callers treat a null result as nothing to do for this run.
        return l_allIndexes.getSliceById(m_managedIndexId);
    }

    private boolean hasEnoughTime(long p_docstoreTimeElapsed, long p_systemTimeElapsed)
    {
        // Both limits must hold; for example 61 s spent on the current store returns false even
        // when the run has used only 5 minutes.
        return  p_docstoreTimeElapsed < MAX_TIME_PER_DOCSTORE &&
                p_systemTimeElapsed < MAX_TIME_PER_SYSTEM;
    }


    /**
     * Checks, at most every {@code CHECK_TIME_OFFSET_EVERY}, whether the time offset between this node
     * and the file system holding the index is within range, and reports a critical error if not.
     */
    private void checkIndexLocationTimeOffset(IndexSlice p_slice) {

        // Invalid slices are skipped, and otherwise the check runs at most once per
        // CHECK_TIME_OFFSET_EVERY (15 min).
        if (p_slice.isValid() && System.currentTimeMillis() - m_lastOffsetChecked.get() >= CHECK_TIME_OFFSET_EVERY) {

            // The timestamp is set before the check, so an IOException does not cause a retry on
            // every loop pass.
            m_lastOffsetChecked.set(System.currentTimeMillis());
            // The allowed offset can be overridden by a runtime property; it defaults to
            // MAX_TIME_OFFSET (30 s).
            long l_checkingPeriod = RuntimeProperties.getInstance().getLongValue("IndexUpdaterThread.maxIndexTimeOffset", MAX_TIME_OFFSET);

            try {
                if( !ContentParserUtil.isFilesystemTimeOffsetWithinRange(p_slice.getPhysicalLocation(), l_checkingPeriod) ){
                    // report the error and send notification
                    MessageBundle l_msgBundle = MessageBundleImpl.getStorageServerMessageBundle(Parameters.getDefaultLanguage());
                    // The message names this server's IP address, its internal admin port and the
                    // index location.
                    String l_message = l_msgBundle.getFormattedString("XM_ERROR_INDEX_DIR_OFFSET_DETAILS", new Object[] { ParameterMaster.getServerIPAddress(),
                            String.valueOf(ParameterMaster.getServerInternalAdminPort()), p_slice.getPhysicalLocation() });

                    CriticalErrorReporterImpl.getInstance().reportCriticalError(18, l_message);
                }
            }
            catch (IOException l_io) {
                // A failed offset measurement is only logged; no critical error is reported.
                XSSLog.logException(37, "IndexUpdaterThread:865", "Error when getting file system time offset", l_io);
            }
        }
    }


    /**
     * The index id is appended to this name to name each thread.
     */
    private static final String THREAD_NAME = "IndexUpdaterThread";
    private static final String LOGGING_PREFIX = "xyIdxUpd";
    /**
     * Pseudo store name that marks the removal queue in the pending list.
     */
    private static final String GLOBAL_DB_NAME = "GLOBAL_DATABASE_NAME";

    /**
     * How long openForWrite waits for the index write lock, both at the start of a run and on each
     * reopen.
     */
    private static final long INDEX_LOCK_TIMEOUT = 10 * 1000; // 10 s

    /**
     * Pause between periodic runs and before the first run.
     */
    private static final long SLEEP_TIME = 15 * 1000L; // sleep 15 seconds between runs

    /**
     * Time limit for one store, or for the removal queue, within one run.
     */
    private static final long MAX_TIME_PER_DOCSTORE = 60 * 1000L;      // max 60 seconds per DS
    /**
     * Time limit for a whole run, measured from the start of performAction's processing.
     */
    private static final long MAX_TIME_PER_SYSTEM = 30 * 60 * 1000L;;  // check max after 30 mins. If more indexing requests during this
                                                                       // period, the next run will process them

    private static final long CHECK_TIME_OFFSET_EVERY = 15 * 60 * 1000; // check the offset every 15 mins
    /**
     * Default for the allowed time offset between this node and the index filesystem.
     */
    private static final long MAX_TIME_OFFSET = 30 * 1000; // max 30 secs

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/IndexUpdaterThread.java#28 $");
    }
}
