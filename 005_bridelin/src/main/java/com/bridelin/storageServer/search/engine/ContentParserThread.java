/*
 * Runs as a periodic daemon that takes parsing-phase indexing requests, writes each file's
 * extracted text to a parsed-content file, and then either passes the request on to indexing or
 * retires it. performAction drives the work: it asks the loader whether anything is pending, then
 * loops, taking requests through fetchNextRequest, which alternates priorities and uses
 * getNextParsingRowToProcess to claim a request under this thread's owner id. Each request is
 * checked against index coverage, the file's existence and its blob lock before it is parsed, and
 * its outcome is committed once per request. The instance counters m_runCounter and
 * m_numberOfRequestsDiscardedInARow carry over between runs and steer which priority is tried
 * first and when a run stops early.
 */
package com.bridelin.storageServer.search.engine;

import com.bridelin.common.TimedWaitDbLocker;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.File;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.parsers.ContentParser;
import com.bridelin.storageServer.search.content.ContentParserUtil;
import com.bridelin.storageServer.search.content.IndexingRequestLoaderThread;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.util.PeriodicDaemonThread;
import com.bridelin.util.RuntimeProperties;
import com.bridelin.util.XSSLog;
import com.bridelin.util.trackers.IndexingStatisticsTracker;
import com.bridelin.workflow.api.docflow.InstanceOutOfSyncException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * {@link PeriodicDaemonThread} implementation. Its objective is to continuously parse
 * content to be indexed from any file requested to be indexed, if and only if they fullfill the requeriments for that
 * and removes the request in any other case.
 * Parsed content is written to files, to be indexed later.
 *
 */
public class ContentParserThread extends PeriodicDaemonThread
{
    /**
     * Parser that yields no text, used for zero-size files and for files with no matching parser,
     * so the parsed file written for them is empty.
     */
    private static class EmptyContentParser implements ContentParser
    {
        @Override
        public Reader parse() throws IOException
        {
            // Returns the same reader on every call, and that reader is at end of stream from the
            // start.
            return m_reader;
        }

        @Override
        public void cleanup()
        {
            m_reader.close();
        }

        private StringReader m_reader = new StringReader("");
    }


    /**
     *
     * @return {@link #ContentParserThread()}
     * @throws BridelinException
     */
    public static ContentParserThread createInstance()
        throws BridelinException
    {
        return new ContentParserThread();
    }

    /**
     * Synchronized, so stopping, leaving IndexingThreadManager and kill() happen as one step with
     * respect to other synchronized callers on this instance.
     */
    @Override
    public synchronized void stopRunning()
    {
        super.stopRunning();
        IndexingThreadManager.getInstance().unregisterThread(this);
        kill();
    }

    @Override
    protected boolean isInterruptible()
    {
        return false;
    }

    @Override
    protected long getInitialPeriodicRunIntervalMillis()
    {
        // Runs are spaced by SLEEP_TIME, which is 2000 milliseconds.
        return SLEEP_TIME;
    }

    @Override
    protected void logError(final String p_strLoc, final String p_strMsg)
    {
        XSSLog.log(50, p_strLoc, p_strMsg);
    }

    @Override
    protected void logError(final String p_strLoc, final String p_strMsg, final Throwable p_e)
    {
        XSSLog.logException(50, p_strLoc, p_strMsg, p_e);
    }

    @Override
    protected void logInfo(final String p_strLoc, final String p_strMsg)
    {
        // Info and trace output is written only when the matching XSSLog flag is set, while both
        // logError overloads always write.
        if (XSSLog.m_bInfo) XSSLog.log(49, p_strLoc, p_strMsg);
    }

    @Override
    protected void logTrace(final String p_strLoc, final String p_strMsg)
    {
        if (XSSLog.m_bSearchTrace) XSSLog.log(48, p_strLoc, p_strMsg);
    }

    @Override
    protected void performAction()
    {
        XSSLog.registerThreadForLogging("xyIPars_9999");
        // Returns before an admin context is taken whenever the loader reports nothing pending at
        // any priority.
        if (!loaderHasAnyWorkForUs())
            return;
        try
        {
            Context l_context = AdminUtil.getContextForAdmin("ContentParserThread.performAction"); 
            try
            {
                // Set before the loop and cleared in the finally block, so isActive() reports true
                // only while requests are being handled.
                m_active = true;
                IndexingRequest l_request = null;
                boolean l_isThereAnyValidParseResult = true;
                // The skip limit is checked first so that no further request gets locked once it is exceeded
                while (l_isThereAnyValidParseResult
                    && isRunning()
                    && SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.PARSING)
                    && ((l_request = fetchNextRequest(l_context)) != null))
                {
                    // Start time for the per-request duration passed to the statistics tracker
                    // after the commit.
                    long l_processingStarted = System.currentTimeMillis();
                    IndexingRequestId l_reqId = l_request.getId();
                    // Commits the context's work from fetching this request before the request is
                    // reloaded by id.
                    l_context.commitContext();
                    
                    // The request is reloaded by id after each commit or rollback instead of
                    // reusing the earlier object; the same reload happens again before the outcome
                    // is applied.
                    l_request = IndexingRequestManager.getInstance().getRequestById(l_reqId, PARSING, l_context);
                    logTrace("ContentParserThread:110", "Indexing request " + l_reqId + " fetched to be parsed");
                    String l_fullPath = l_request.getFullPath();
                    VirtualServer l_server = l_request.getVirtualServer();
                    String l_parsedName = l_request.getParsedFileName();
                    IndexingPath l_path = new IndexingPath(l_fullPath, l_server);
                    IndexSlice l_primaryIndex = l_request.getPrimaryIndex();
                    IndexSlice l_secondaryIndex = l_request.getSecondaryIndex();
                    // Only reads happened since the reload, and their results are kept in locals,
                    // so rolling back here loses nothing needed later.
                    l_context.rollbackContext();
                    // Stays empty unless the parsing branch reaches getFileVersionDigest, so
                    // removed, skipped and non-file entries pass the empty digest on.
                    String l_digest = "";
                    // NOT_PARSED_YET is the only value that leads on to parsing; every other
                    // branch sets a final result directly.
                    LocalParseResult l_parseResult = LocalParseResult.NOT_PARSED_YET;
                    // A path covered by neither slice is dropped, for example a primary slice that
                    // does not cover it together with a null secondary slice gives REMOVE_REQUEST.
                    if (!l_primaryIndex.covers(l_path) && ((l_secondaryIndex == null) || !l_secondaryIndex.covers(l_path)))
                        l_parseResult = LocalParseResult.REMOVE_REQUEST;
                    else if ("#####".equals(l_fullPath))
                        l_parseResult = LocalParseResult.REMOVE_REQUEST;
                    else
                    {
                        FileSystemEntry l_entry = FileSystem.findEntry(l_server, l_fullPath, false, l_context);
                        // A missing entry means the file no longer exists, so its request is
                        // removed.
                        if (l_entry == null)
                            l_parseResult = LocalParseResult.REMOVE_REQUEST;
                        else if (l_entry instanceof FileSystemFile)
                        {
                            final File l_file = (File) l_entry;
                            // Outcomes: ROW_EMPTY removes the request, ALREADY_LOCKED records a
                            // conflict and skips it, and LOCKED leaves NOT_PARSED_YET so parsing
                            // goes ahead; any other state throws, which ends the run through the
                            // outer catch.
                            final TimedWaitDbLocker.LOCK_STATE l_lockState = l_file.lockAssociatedBlobInDatabase(50L, l_context);
                            if (TimedWaitDbLocker.LOCK_STATE.ROW_EMPTY == l_lockState)
                                l_parseResult = LocalParseResult.REMOVE_REQUEST;
                            else if (TimedWaitDbLocker.LOCK_STATE.ALREADY_LOCKED == l_lockState)
                            {
                                IndexingStatisticsTracker.getInstance().trackNewLockingBlobConflict();
                                l_parseResult = LocalParseResult.SKIP_AND_UNLOCK_REQ;
                            }
                            else if (TimedWaitDbLocker.LOCK_STATE.LOCKED != l_lockState)
                                throw new StorageServerException("Invalid lock status received: " + l_lockState.toString(), l_context);
                        }
                        else
                            l_parseResult = LocalParseResult.PARSED_OK;
                        // Entries that are not FileSystemFile instances already got PARSED_OK, so
                        // only files whose blob came back LOCKED reach the parsing code below.
                        if (l_parseResult != LocalParseResult.NOT_PARSED_YET)
                            ;
                        else
                        {
                            FileSystemFile l_file = (FileSystemFile) l_entry;
                            long l_size = l_file.getEntrySize();
                            ContentParser l_parser = null;
                            // A size of zero or less skips the parser lookup, and a null parser
                            // from ContentParserUtil also falls back to EmptyContentParser, so
                            // these files still produce an empty parsed file and end as PARSED_OK.
                            if (l_size <= 0)
                                l_parser = new EmptyContentParser();
                            else
                                l_parser = ContentParserUtil.getContentParser(l_file, l_context);
                            if (l_parser == null)
                            {
                                logTrace("ContentParserThread:181", "File's content is not going to be indexed for " + l_fullPath + "  (VS:" + l_server.getName() + ")");
                                l_parser = new EmptyContentParser();
                            }
                            // The parsed files location may have disappeared, so check it again
                            if (!ContentParserUtil.pathExists(SearchConfiguration.getInstance().getParsedFilesLocation()))
                            {
                                // With the location missing, the request's owner is reset and
                                // committed and performAction returns at once; the outer finally
                                // still clears m_active and rolls back the context.
                                logError(
                                    "ContentParserThread:185",
                                    "Parsed files storage location: "
                                        + SearchConfiguration.getInstance().getParsedFilesLocation() + " does not exists.");
                                // Release the request so it can be processed later.
                                l_request = IndexingRequestManager.getInstance().getRequestById(l_reqId, PARSING, l_context);
                                l_request.resetOwner();
                                l_context.commitContext();
                                return;
                            }
                            // Built from the configured location and the request's parsed file
                            // name; FileOutputStream replaces any existing file at that path.
                            String l_outputFile = ContentParserUtil.getParsedFilePath(
                                SearchConfiguration.getInstance().getParsedFilesLocation(), l_parsedName);
                            try
                            {
                                try (OutputStream l_out = new FileOutputStream(l_outputFile))
                                {
                                    // Only a normal return from writeParsedContent sets PARSED_OK,
                                    // and both catch blocks below set PARSING_FAILED instead.
                                    ContentParserUtil.writeParsedContent(l_parser, l_out);
                                    l_parseResult = LocalParseResult.PARSED_OK;
                                }
                                catch (final ParsingFailedException l_pfe)
                                {
                                    // Rechecks the index mount for parsing after a failure; the
                                    // loop condition reads the same mount status before it takes
                                    // the next request.
                                    SearchConfiguration.getInstance().checkIndexMounted(SearchConfiguration.IndexCheckType.PARSING);
                                    l_parseResult = LocalParseResult.PARSING_FAILED;
                                }
                                catch (IOException | BridelinException l_e)
                                {
                                    SearchConfiguration.getInstance().checkIndexMounted(SearchConfiguration.IndexCheckType.PARSING);
                                    l_parseResult = LocalParseResult.PARSING_FAILED;
                                    if (XSSLog.m_bSearchTrace)
                                    {
                                        XSSLog.logException(
                                            48,
                                            "ContentParserThread:207",
                                            "Parsing error " + l_server.getName() + ":" + l_fullPath, l_e);
                                    }
                                }
                                finally
                                {
                                    // All resources should be closed when exiting
                                    // the method in any case.
                                    if (l_parser != null)
                                        l_parser.cleanup();
                                }
                            }
                            finally
                            {
                                // If we had an error, the parsed probably existed and contains unneeded content. 
                                if (LocalParseResult.PARSING_FAILED.equals(l_parseResult))
                                    try
                                    {
                                        // Removes the partly written output so it is not left in
                                        // the parsed-files location; if the delete fails it is
                                        // only logged and the result stays PARSING_FAILED.
                                        Files.deleteIfExists(Paths.get(l_outputFile));
                                    }
                                    catch (final IOException l_e)
                                    {
                                        logError("ContentParserThread:232", "Error deleting parsed content file " + l_outputFile, l_e);
                                    }
                            }
                            try
                            {
                                // Read only after a parse attempt, and passed to
                                // moveToIndexingPhase whether parsing succeeded or failed.
                                l_digest = ((FileSystemFile) l_entry).getFileVersionDigest();
                            }
                            catch (BridelinException l_xe)
                            {
                                // If the digest cannot be read the context is rolled back and the
                                // digest stays empty, but the parse result found above is still
                                // applied.
                                l_context.rollbackContext();
                                if (XSSLog.m_bSearchTrace)
                                    XSSLog.logException(
                                            48,
                                            "ContentParserThread:226",
                                            "Failed to get file digest " + l_fullPath
                                                + " probablly means the file has been removed "
                                                + "before indexing could take place. Exception: ", l_xe);
                            }
                        }
                    }
                    // Reloaded after the rollbacks above so the outcome is applied to a fresh copy
                    // of the request.
                    l_request = IndexingRequestManager.getInstance().getRequestById(l_reqId, PARSING, l_context);
                    if (l_parseResult == LocalParseResult.PARSED_OK)
                    {
                        logTrace(
                            "ContentParserThread:244",
                            "Indexing request " + l_reqId + " has been successfully parsed" + ". File path: " + l_fullPath
                                + ". Virtual server: " + l_server.getName());
                        // A success clears the run of consecutive skips.
                        m_numberOfRequestsDiscardedInARow = 0;
                        l_request.moveToIndexingPhase(IndexingRequest.ParseResult.SUCCESS, l_digest);
                    }
                    else if (l_parseResult == LocalParseResult.SKIP_AND_UNLOCK_REQ)
                    {
                        // Each blob conflict counts toward the stop limit, and resetting the owner
                        // frees the request so a later fetch can claim it again.
                        ++m_numberOfRequestsDiscardedInARow;
                        l_request.resetOwner();
                        if (XSSLog.m_bSearchTrace)
                            XSSLog.log(
                                48,
                                "ContentParserThread:252",
                                "Skipped file " + l_fullPath + " because other process has locked its blob." + ". Virtual server: "
                                    + l_server.getName());
                    }
                    else if (l_parseResult == LocalParseResult.REMOVE_REQUEST)
                    {
                        // After deleting the request, a removal request for the same path and
                        // source is queued so the index entry is dropped as well; the placeholder
                        // path that IndexEntryToRemove uses for blank input does not get one.
                        l_request.delete();
                        String l_traceMsgSupplement = "";
                        // Remove request doesn't have anything useful,
                        // so no need to enqueue a removal request.
                        if (!"#####".equals(l_fullPath))
                        {
                            IndexingRequestManager.getInstance().insertRemoveRequest(l_path, l_request.getSource(), l_context);
                            l_traceMsgSupplement = ". File full path: " + l_fullPath + ". Virtual server: " + l_server.getName();
                        }
                        if (XSSLog.m_bSearchTrace)
                            XSSLog.log(
                                48,
                                "ContentParserThread:266",
                                "Removing request ID: " + l_request.getId().getRequestId()
                                    + ", file has already been probably deleted." + l_traceMsgSupplement);
                    }
                    else if (l_parseResult == LocalParseResult.PARSING_FAILED)
                    {
                        // A failed parse still moves on to indexing with a FAILURE result, and it
                        // clears the skip run just as a success does.
                        m_numberOfRequestsDiscardedInARow = 0;
                        logTrace(
                            "ContentParserThread:272",
                            "Indexing request " + l_reqId + " has failed parsing" + ". File path: " + l_fullPath
                                + ". Virtual server: " + l_server.getName());
                        l_request.moveToIndexingPhase(IndexingRequest.ParseResult.FAILURE, l_digest);
                    }
                    else
                        throw new StorageServerException("Invalid local result: " + l_parseResult, l_context);
                    // The commit comes only after the outcome has been applied, and the processing
                    // time is tracked after it.
                    l_context.commitContext();
                    IndexingStatisticsTracker.getInstance().trackRequestProcessedInParser(
                        l_processingStarted,
                        System.currentTimeMillis());
                    // The loop goes on while at most 20 skips have happened in a row, so the 21st
                    // consecutive blob conflict ends this run; removals leave the count unchanged.
                    l_isThereAnyValidParseResult = m_numberOfRequestsDiscardedInARow <= 20;
                }
                if (!l_isThereAnyValidParseResult)
                {
                    logTrace(
                        "ContentParserThread:292",
                        "Could not lock multiple blobs because of "
                            + "conflict with other process. Processing will stop and resume after a little while.");
                    // Cleared so that the next run starts with its full allowance of skips.
                    m_numberOfRequestsDiscardedInARow = 0;
                }
            }
            finally
            {
                m_active = false;
                // The rollback runs on every exit, including returns and exceptions, and discards
                // whatever the context still holds uncommitted.
                if (l_context != null)
                {
                    l_context.rollbackContext();
                    l_context = null; 
                }
            }
        }
        catch (BridelinException l_ex)
        {
            // Any BridelinException, including the StorageServerException thrown for an unknown
            // lock state or result, ends only this run, and the next periodic run starts over.
            logError("ContentParserThread:306", "Unexpected error in parser thread. Finishing it's processing prematurely.", l_ex);
        }
    }
    /**
     * Is the thread working on parse requests right now?
     */
    public boolean isActive()
    {
        // Read from other threads, which is why m_active is volatile.
        return m_active;
    }

    /**
     * Private constructor, instances are created through {@link #createInstance()}
     */
    private ContentParserThread()
    {
        // The suffix from IndexingRequestManager gives each instance its own thread name.
        super(THREAD_NAME + IndexingRequestManager.getUniqueIdForThreadNames());
        // This owner id is used for every request claim this thread makes, and
        // getNextParsingRowToProcess rejects 0.
        m_ownerIdForLocking = IndexingRequestManager.getUniqueRowOwnerId();
    }

    /**
     * Tells if there are requests enqueued for being parsed
     *
     * @return {@code true} if there are available requests to be parsed,
     * {@code false} otherwise.
     */
    private boolean loaderHasAnyWorkForUs()
    {
        IndexingRequestLoaderThread l_loader = IndexingRequestLoaderThread.getInstance();
        // Checks across all priorities, so pending low-priority work alone is enough to start a
        // run.
        return l_loader.hasWorkPending(IndexingRequestManager.RequestPriority.ALL_REQUESTS);
    }

    /**
     * Fetches the next row from the storage that should be processed by parser phase.
     *
     * @param p_ownerId ID of the process trying to lock the new rows.
     * @param p_priority Processing priority to consider.
     * @param p_context The Bridelin context to use.
     * @return An indexing request that is ready to be processed.
     */
    private IndexingRequest getNextParsingRowToProcess(int p_ownerId, IndexingRequestManager.RequestPriority p_priority, final Context p_context)
        throws BridelinException
    {
        if (p_ownerId == 0)
            throw new StorageServerException("Owner can't be null", p_context);
        IndexingRequest l_request = null;
        boolean l_requestsExhausted = false;
        int l_attempts = 0;
       IndexingRequestLoaderThread l_loader = IndexingRequestLoaderThread.getInstance();
        // Keeps pulling ids from the loader until one request is claimed or the loader returns
        // INVALID_REQUEST_ID; an id whose request no longer loads simply moves on to the next id.
        while ((l_request == null) && (l_requestsExhausted == false))
        {
            ++l_attempts;
            IndexingRequestId l_requestId = l_loader.getNextParsingRequestId(p_priority);
            l_requestsExhausted = IndexingRequest.INVALID_REQUEST_ID.equals(l_requestId);
            if (!l_requestsExhausted)
            {
                IndexingRequest l_req = IndexingRequest.loadRequest(l_requestId, PARSING, p_context);
                // Request may have already been released for its processing
                if (l_req != null)
                {
                    try
                    {
                        // InstanceOutOfSyncException here means another owner claimed the row
                        // first, so the loop asks the loader for the next id.
                        l_req.lockForOwner(p_ownerId);
                        l_request = l_req;
                    }
                    // If owner was already set, row was already locked, let's release request to re-apply for it
                    catch (InstanceOutOfSyncException l_ose)
                    {
                        l_req = null;
                    }
                }
            }
        }
        // Records the attempts beyond the first, for example a claim on the third id records 2,
        // while either claiming or running out on the first id records 0.
        IndexingStatisticsTracker.getInstance().trackRequestLockingAttempts(l_attempts - 1);
        return l_request;
    }

    /**
     * Takes care of either fetching urgent or normal request count to avoid starvation.
     *
     * @param p_context The context used to interact with the database.
     * @return Indexing request to the next file to be processed.
     */
    private IndexingRequest fetchNextRequest(Context p_context)
        throws BridelinException
    {
        // The configured value is capped at 2: the default of 5 gives min(5, 2) = 2, while a
        // setting of 1 stays 1.
        int l_processNormalEvery = Math.min(
            RuntimeProperties.getInstance().getIntegerValue("ContentParserThread.processNormalRequestsEvery",
                PROCESS_URGENT_EVERY_DEFAULT), 2);
        IndexingRequest l_request = null;
        // With a limit of 2 and the counter starting at 1, all priorities are tried first; only
        // when that finds nothing does the counter reach 2, and the next call then tries
        // low-priority requests first and resets the counter to 1.
        if (m_runCounter >= l_processNormalEvery)
        {
            l_request = getNextParsingRowToProcess(m_ownerIdForLocking, IndexingRequestManager.RequestPriority.LOW_PRIO_ONLY, p_context);
            m_runCounter = 1;
            if (l_request == null)
                l_request = getNextParsingRowToProcess(m_ownerIdForLocking, IndexingRequestManager.RequestPriority.ALL_REQUESTS, p_context);
        }
        else
        {
            l_request = getNextParsingRowToProcess(m_ownerIdForLocking, IndexingRequestManager.RequestPriority.ALL_REQUESTS, p_context);
            if (l_request == null)
                ++m_runCounter;
        }
        return l_request;
    }

    /**
     * Models the cases that might result from the parse phase.
     */
    private enum LocalParseResult
    {
        // Default code for robustness
        NOT_PARSED_YET,
        // If this parse was processed without any
        // interruption.
        PARSED_OK,
        // Parsing is an operation out of Bridelin's control
        // and it might not finish successfully.
        PARSING_FAILED,
        // The blob is locked by another process, so the request is released.
        SKIP_AND_UNLOCK_REQ,
        // The request is obsolete and gets removed.
        REMOVE_REQUEST,
    }

    /**
     * Counts calls in which an all-priority fetch found nothing and decides when low-priority
     * requests are tried first; it starts at 1 and is reset to 1 only in the low-priority-first
     * branch.
     */
    private int m_runCounter = 1;
    /** Set while performAction handles requests. */
    private volatile boolean m_active = false;
    /**
     * Fixed for the thread's lifetime in the constructor.
     */
    private int m_ownerIdForLocking;
    /* To prevent a starving situation when multiple blobs are constantly being modified which results,
     * if too many requests fail for blob locking. In order to keep the system responsive, we will sleep until next
     * run.
     */
    private int m_numberOfRequestsDiscardedInARow = 0;
    /** Thread name. */
    private static final String THREAD_NAME = "ContentParserThread";
    /**
     * Static constant redefinition of several objectives for the processing manager
     */
    private final static IndexingRequestManager.ProcessingMode PARSING = IndexingRequestManager.ProcessingMode.PARSING;

    /**
     * Constant representing default rate to attend urgent requests instead of normals
     */
    private final static int PROCESS_URGENT_EVERY_DEFAULT = 5;
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/engine/ContentParserThread.java#23 $");
    }

    /** Interval that the Thread will wait before inspecting whether there is work to process. */
    private static final long SLEEP_TIME = 2000;   
    
}
