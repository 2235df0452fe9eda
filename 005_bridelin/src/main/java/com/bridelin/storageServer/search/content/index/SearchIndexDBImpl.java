/*
 * Implements the SearchIndex2 contract by turning add, update and remove calls into queued
 * indexing requests instead of writing to the index directly, and by driving verification,
 * reindexing and preparation of index slices. Single-entry operations resolve the virtual server
 * by name and hand an IndexingPath, an operation type and a request source to
 * IndexingRequestManager. Reindexing either runs the batched ReindexOperation over everything,
 * with restart info from IndexUnorphaner, or walks one file or directory under an admin context.
 * Status queries find the one production or prepared slice covering a path and ask its
 * LuceneDriver. Preparation checks each prepared slice for orphaned documents, verifies its
 * covered paths and marks it prepared when no prepare requests remain.
 */
package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationConfig;
import com.bridelin.fileSystem.batchedProcessing.BatchedProcessingUtils;
import com.bridelin.fileSystem.batchedProcessing.OperationResult;
import com.bridelin.fileSystem.batchedProcessing.RestartInfoProvider;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.api.search.content.index.IndexEntry;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.storageServer.api.search.content.index.VerificationFilter;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.storageServer.search.content.ContentParserUtil;
import com.bridelin.storageServer.search.content.IndexManager;
import com.bridelin.storageServer.search.content.IndexSliceImpl;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.document.IndexedDocument;
import com.bridelin.storageServer.search.content.document.IndexedDocumentBatch;
import com.bridelin.storageServer.search.engine.IndexUnorphaner;
import com.bridelin.storageServer.search.engine.IndexingRequest;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Declares no instance fields; its methods read shared singletons such as SearchConfiguration,
 * IndexingRequestManager and IndexUnorphaner, so any instance behaves the same.
 */
public class SearchIndexDBImpl implements SearchIndex2 {

    static {
        final String RCSID_CLASS_VERSION = "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/SearchIndexDBImpl.java#19 $"; //$NON-NLS-1$
        ClassVersionCache.addClass(RCSID_CLASS_VERSION);
    }

    @Override
    public void optimize() {
        ;// currently not used with this impl
    }

    @Override
    public void add(IndexEntry p_entry, Context p_context) throws BridelinException {
        // add, update and remove are aliases of the matching *Item methods, so all six
        // single-source entry points end in enqueue with the default source.
        addItem(p_entry, p_context);
    }

    @Override
    public void update(IndexEntry p_entry, Context p_context) throws BridelinException {
        updateItem(p_entry, p_context);
    }

    @Override
    public void remove(IndexEntry p_entry, Context p_context) throws BridelinException {
        removeItem(p_entry, p_context);
    }

    @Override
    public int getOptimizeSize() {
        return Parameters.getSearchIndexOptimizeSize();
    }

    @Override
    public void addItem(IndexEntry p_entry, Context p_context) throws BridelinException {
        // The default source is EVENT when ParameterMaster.SERVER_INSTANCE is set and BATCH
        // otherwise, so the same call lands in a different queue depending on where the code runs.
        addItem(p_entry, getDefaultSource(), p_context);
    }

    @Override
    public void updateItem(IndexEntry p_entry, Context p_context) throws BridelinException {
        updateItem(p_entry, getDefaultSource(), p_context);
    }

    @Override
    public void removeItem(IndexEntry p_entry, Context p_context) throws BridelinException {
        removeItem(p_entry, getDefaultSource(), p_context);
    }

    @Override
    public void addItem(IndexEntry p_entry, IndexOperationSource p_source, Context p_context) throws BridelinException {
        // Nothing is queued, and no error is raised, when the entry's virtual server name does not
        // resolve or its full path is blank; see enqueue.
        enqueue(p_entry, IndexingRequestManager.OperationType.ADD, p_source, p_context);
    }

    @Override
    public void updateItem(IndexEntry p_entry, IndexOperationSource p_source, Context p_context) throws BridelinException {
        enqueue(p_entry, IndexingRequestManager.OperationType.UPDATE, p_source, p_context);
    }

    @Override
    public void removeItem(IndexEntry p_entry, IndexOperationSource p_source, Context p_context) throws BridelinException {
        enqueue(p_entry, IndexingRequestManager.OperationType.REMOVE, p_source, p_context);
    }

    @Override
    public void openIndex() throws BridelinException {
        // queue is always available so this is a null op
    }

    @Override
    public void closeIndex() throws BridelinException {
        // queue is always available so this is a null op
    }

    @Override
    public boolean verifyEntry(IndexEntry p_entry, int p_mode, Context p_context) throws BridelinException {

        // Unlike isScheduledForIndexing, which answers false, this throws when search is not
        // ready, because the caller expects work to be queued.
        if (!SearchConfiguration.getInstance().isSearchReady()) {
            throw new StorageServerException("Search has been disabled.", p_context);
        }

        // Returns false without queueing when the virtual server name is unknown or the filesystem
        // has no entry at the path.
        VirtualServer l_vs = VirtualServer.find(p_entry.getVirtualServerName());
        if (l_vs != null) {
            final FileSystemEntry l_entry = FileSystem.getEntry(l_vs, p_entry.getFullPath(), false, p_context);
            if (l_entry != null) {
                // verify if the entry requires verification
                boolean l_fullVerify = p_mode == 1;
                if (p_mode == 2
                        || entryNeedsVerification(l_entry.getName(), l_entry.getVirtualServer(), l_fullVerify, p_context)) {
                    // The add is always queued with the BATCH source, whatever getDefaultSource
                    // would give.
                    addItem(p_entry, IndexOperationSource.BATCH, p_context);

                    // verify tool verifies only files, the directories are just traversed
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void reindex(int p_mode, final File p_logFile, final int p_runTimeMinutes, final String p_targetPath, final String p_targetVirtualServer, final int p_openCloseMinutes,
            final boolean p_checkDeletedFiles, final int p_mergeFactor) throws BridelinException {

        // Minutes are turned into the seconds the main overload expects, so 30 minutes becomes a
        // 1800-second limit.
        reindex(p_mode, FileIndexLogger.getLogger(p_logFile), p_runTimeMinutes * 60, p_targetPath, p_targetVirtualServer,
                BooleanVerificationFilter.getFilterInstance(true));
    }

    @Override
    public void reindex(int p_mode, File p_logFile) throws BridelinException {
        // A run time of -1 means run until completion, and null target path and server select the
        // whole-index path.
        reindex(p_mode, FileIndexLogger.getLogger(p_logFile), -1, null, null, BooleanVerificationFilter.getFilterInstance(true));
    }

    @Override
    public void reindex(int p_mode, ReindexingLogger p_logger, int p_runSeconds, String p_targetPath, String p_targetVirtualServer, VerificationFilter p_filter)
            throws BridelinException {
        // Valid modes are 0, 1 and 2, named Verify, Full Verify and Rebuild in the log below;
        // these checks run outside the try, so they reach the caller unwrapped.
        if ((0 != p_mode) && (1 != p_mode) && (2 != p_mode)) {
            throw new StorageServerContextFreeException("Unkown mode has been specified.");
        }
        if (p_logger == null) {
            throw new StorageServerContextFreeException("Logger may not be null.");
        }
        // No Context is available in this method, so the context-free exception type is used.
        if (!SearchConfiguration.getInstance().isSearchReady()) {
            throw new StorageServerContextFreeException("Search has been disabled.");
        }
        // Everything from here on, including the exceptions thrown inside on purpose, reaches the
        // caller wrapped in an InternalException by the catch at the end.
        try {
            if (-1 == p_runSeconds) {
                p_logger.log("Running index verification until completion...");
            }
            String l_indexMode = ""; //$NON-NLS-1$
            if (0 == p_mode) {
                l_indexMode = "Verify";
            } else if (1 == p_mode) {
                l_indexMode = "Full Verify";
            } else if (2 == p_mode) {
                l_indexMode = "Rebuild";
            }

            p_logger.log("Reindexing started in " + l_indexMode + " mode");

            // check whether the index is properly mounted
            if (!(SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING))) {
                throw new StorageServerContextFreeException("Index directory not available.");
            }

            ReindexOperation.ReindexResult l_result = null;

            // handle the single file/folder reindexing if target location is set
            if (!StringUtils.isBlank(p_targetPath) && !StringUtils.isBlank(p_targetVirtualServer)) {

                final VirtualServer l_server = VirtualServer.find(p_targetVirtualServer);
                if (l_server == null) {
                    throw new StorageServerContextFreeException("Virtual server " + p_targetVirtualServer + " not found");
                }
                // Only the exact string "/" is refused; any other path goes to
                // reindexFileOrDirectory.
                if (StringUtils.equals("/", p_targetPath)) {
                    throw new StorageServerContextFreeException("Can not start reindex operation on root directory.");
                }

                // reindexFileOrDirectory never returns null, so the null branch below only applies
                // to a null result from the whole-index run.
                l_result = reindexFileOrDirectory(p_targetPath, l_server, p_mode, p_runSeconds, p_logger, p_filter);

            } else {
                l_result = reindexAllWithRestart(p_mode, p_logger, p_runSeconds, p_filter);
            }

            // Each of the three statuses gets its own log line with the processed count; the
            // timeout message tells the operator to run the utility again.
            if (l_result != null) {
                if (ReindexOperation.ReindexStatus.SUCCESS.equals(l_result.getStatus())) {
                    p_logger.log("Reindexing successfully completed. " + l_result.getDocumentCounter() + " entries processed.");
                } else if (ReindexOperation.ReindexStatus.TIMEOUT.equals(l_result.getStatus())) {
                    p_logger.log(
                            "Reindexing finished because the timeout had expired. Not all entries were processed. You need to re-run the utility with the re-run option. "
                                    + l_result.getDocumentCounter() + " entries processed.");
                } else if (ReindexOperation.ReindexStatus.FAILURE.equals(l_result.getStatus())) {
                    p_logger.log("Reindexing stopped because of an error. " + l_result.getDocumentCounter() + " entries processed.");
                }
            } else {
                p_logger.log("Reindexing complete. No entries processed.");
            }
        } catch (Exception l_ex) {
            // Catches Exception, so BridelinException subclasses raised above are also rewrapped.
            throw new InternalException(l_ex);
        }

    }

    /**
     * 
     * Starts batched reindexing operation with restart info provided by the index unorphaner.
     * 
     * @param p_mode
     * @param p_logger
     * @param p_runSeconds
     * @param p_filter
     * @throws BridelinException
     */
    public ReindexOperation.ReindexResult reindexAllWithRestart(int p_mode, ReindexingLogger p_logger, int p_runSeconds, VerificationFilter p_filter) throws BridelinException {
        // The public overload repeats the mode and logger checks because it can be called without
        // going through reindex; it does not check whether search is ready.
        if ((0 != p_mode) && (1 != p_mode) && (2 != p_mode)) {
            throw new StorageServerContextFreeException("Unkown mode has been specified.");
        }
        if (p_logger == null) {
            throw new StorageServerContextFreeException("Logger may not be null.");
        }
        // Passes the IndexUnorphaner singleton as the RestartInfoProvider that the batched run
        // uses.
        return reindexAllWithRestart(p_mode, p_logger, p_runSeconds, IndexUnorphaner.getInstance(), p_filter);
    }

    @Override
    public IndexingStatus getIndexingStatus(IndexEntry p_entry, Context p_context) throws BridelinException {
        // Indexing status reads the production slice covering the entry.
        return getIndexingStatus(p_entry, true, p_context);
    }

    @Override
    public IndexingStatus getStagingStatus(IndexEntry p_entry, Context p_context) throws BridelinException {
        // Staging status reads the prepared slice instead; see getIndexingStatus.
        return getIndexingStatus(p_entry, false, p_context);
    }

    @Override
    public boolean isScheduledForIndexing(IndexEntry p_entry, Context p_context) throws BridelinException {
        // Answers false rather than throwing when search is not ready, the virtual server is
        // unknown or the path is blank.
        if (SearchConfiguration.getInstance().isSearchReady()) {
            final String l_fullPath = p_entry.getFullPath();
            final VirtualServer l_vs = VirtualServer.find(p_entry.getVirtualServerName());
            if (l_vs != null && StringUtils.isNotBlank(l_fullPath)) {
                return IndexingRequestManager.getInstance().isScheduled(p_entry.getFullPath(), l_vs, p_context);
            }
        }
        return false;
    }

    @Override
    public IndexEntry createIndexEntry(String p_fullPath, VirtualServer p_virtualServer) {
        // New entries start as NEEDS_UPDATE; p_virtualServer must not be null, since its name is
        // read straight away.
        return new IndexEntryImpl(p_fullPath, p_virtualServer.getName(), IndexEntryImpl.NEEDS_UPDATE);
    }

    @Override
    public boolean createIndexIfNotExists(String p_indexLocation, String p_luceneAnalyzerClass) throws BridelinException {
        // A blank location is refused before any filesystem call is made.
        if (StringUtils.isBlank(p_indexLocation)) {
            throw new InternalException("Location may not be blank");
        }
        boolean l_created = false;
        try {
            // When the directory is missing, only its last path element is created with
            // Files.createDirectory, and only after the parent has been checked as writable.
            if (!ContentParserUtil.pathExists(p_indexLocation)) {
                final Path l_indexLocation = Paths.get(p_indexLocation);
                final String l_parentPath = l_indexLocation.getParent().toString();
                if (!ContentParserUtil.pathWritable(l_parentPath)) {
                    throw new InternalException("Could not create index in " + l_parentPath);
                }
                Files.createDirectory(l_indexLocation);
            }
            final IndexAdminManager l_manager = ContentSearchFactory.getIndexAdminManager();
            // A directory that already holds an index is left alone and the method returns false;
            // a directory without an index must be empty before one is created in it. Example: an
            // existing empty directory gets a new index and true is returned, while a directory
            // with unrelated files raises an error.
            if (!l_manager.doesIndexExistIn(p_indexLocation)) {
                if (!ContentParserUtil.pathEmpty(p_indexLocation)) {
                    throw new InternalException("Target path " + p_indexLocation + " is not empty");
                }
                l_manager.createIndex(p_indexLocation, p_luceneAnalyzerClass);
                l_created = true;
            }
            return l_created;
        } catch (IOException l_ioe) {
            throw new InternalException(l_ioe);
        }
    }

    /**
     * Determines whether a given IndexEntry (P_FULLPATH, P_VIRTUALSERVER) needs verification. All files, that should be
     * either in index with or without content do not need verification except for the files that have failed indexing
     * previously.
     *
     * @param p_fullPath file's full path
     * @param p_virtualServer file's virtual server
     * @param p_fullVerify if the verification mode is FULL it will also verify the files that have failed content
     *        indexing
     * @param p_context a valid <code>Context</code> object
     * @return true if the entry needs verification
     * @throws BridelinException
     */
    public boolean entryNeedsVerification(String p_fullPath, VirtualServer p_virtualServer, boolean p_fullVerify, Context p_context) throws BridelinException {
        // Guards run in order: a blank path or a null server returns false before the context is
        // checked, so a null context only throws for otherwise valid input.
        if (StringUtils.isBlank(p_fullPath)) {
            return false;
        }
        if (p_virtualServer == null) {
            return false;
        }
        if (p_context == null) {
            throw new InternalException("Context may not be null");
        }
        // Entries no longer in the filesystem need no verification.
        FileSystemEntry l_fse = FileSystem.findEntry(p_virtualServer, p_fullPath, false, p_context);
        if (l_fse == null) {
            return false;
        }

        // Status comes from the production slice, through the same lookup that getIndexingStatus
        // uses.
        final SearchIndex2.IndexingStatus l_status = getIndexingStatus(createIndexEntry(p_fullPath, p_virtualServer), p_context);
        switch (l_status) {
            case INDEXED:
            case EXCLUDED_MISSING:
                return false;
            // When full verify is requested, CONTENT_FAILED falls through into default and the
            // method returns true; any status other than INDEXED and EXCLUDED_MISSING also returns
            // true.
            case CONTENT_FAILED:
                if (!p_fullVerify) {
                    return false;
                }
            default:
                break;
        }
        return true;

    }

    @Override
    public void prepareIndexesForProduction(boolean p_forcePrepare, ReindexingLogger p_logger) throws BridelinException {
        // The logger is checked first because every step below reports through it.
        if (p_logger == null) {
            throw new StorageServerContextFreeException("Logger may not be null.");
        }
        final IndexManager l_manager = SearchConfiguration.getInstance().getIndexManager();
        final SliceSet l_allSlices = l_manager.getIndexes();
        // Takes a snapshot of the slices prepared at the start; their ids drive the loop and later
        // serve as the expected set for the final report.
        final List<IndexSlice> l_preparedIndexes = new ArrayList<>(l_allSlices.getPreparedIndexes());

        final Queue<Integer> l_preparedIds = new ArrayDeque<>();
        for (IndexSlice l_toPrepare : l_preparedIndexes) {
            l_preparedIds.add(l_toPrepare.getId());
        }

        final Set<Integer> l_indexesToPrepare = new HashSet<>(l_preparedIds);
        final Set<Integer> l_indexesPrepared = new HashSet<>();
        
        if (!l_preparedIds.isEmpty()) {
            // perform the preparation check
            Context l_adminContext = null;
            try {
                l_adminContext = AdminUtil.getContextForAdmin("SearchIndexDBImpl:prepareIndexesForProduction");
                while (!l_preparedIds.isEmpty()) {
                    // The slice set is read again for each id, so a slice that has disappeared
                    // since the snapshot comes back null, is skipped and is missing from the
                    // prepared set.
                    final SliceSet l_slices = l_manager.getIndexes();
                    IndexSlice l_toPrepare = l_slices.getSliceById(l_preparedIds.poll());

                    if (l_toPrepare != null) {
                        p_logger.log("Checking prepared index [" + l_toPrepare.getId() + "] at " + l_toPrepare.getPhysicalLocation());
                        // A slice already in PREPARED state counts as prepared without running the
                        // orphan check or verification again.
                        if (IndexSlice.PreparationStatus.PREPARED.equals(l_toPrepare.getPreparationStatus(l_adminContext))) {
                            // the slice has been marked for ready already
                            l_indexesPrepared.add(l_toPrepare.getId());
                            p_logger.log("Index has been already marked for reconfiguration.");
                        } else {
                            // The orphan check queues removal requests first; verification then
                            // walks every covered path, and each step uses its own admin context.
                            doUnorphaneCheck(l_toPrepare, p_logger);
                            final boolean l_verified = verifyAllEntriesForPreparation(l_toPrepare, p_logger);

                            // Forcing skips both verification and the pending-request check;
                            // otherwise prepareRequestsExist is asked only when verification
                            // succeeded, because of short-circuit evaluation.
                            if (p_forcePrepare || (l_verified && !prepareRequestsExist(l_toPrepare, p_logger, l_adminContext))) {
                                p_logger.log("Marking slice production ready.");
                                markSlicePrepared(l_toPrepare, l_adminContext);
                                l_indexesPrepared.add(l_toPrepare.getId());
                            }
                            // commit here to free memory resources
                            l_adminContext.commitContext();
                        }
                    }
                }
                // Clearing the reference after the final commit keeps the finally block from
                // rolling back work that is already committed.
                l_adminContext.commitContext();
                l_adminContext = null;
                // Set equality decides the message. Example: with prepared ids {3, 5}, if slice 5
                // fails verification the prepared set is {3}, which differs from {3, 5}, so the
                // operator is told to run the tool again.
                if (l_indexesPrepared.equals(l_indexesToPrepare)) {
                    p_logger.log("All indexes were marked Ready, you can trigger the reconfiguration in admin UI.");
                } else {
                    p_logger.log("Some indexes could not be marked Ready. Please re-run the tool again later.");
                }

            } finally {
                // Reached with a live context only when an exception left the loop before the
                // final commit.
                if (l_adminContext != null) {
                    l_adminContext.rollbackContext();
                }
            }
        } else {
            p_logger.log("No prepared indexes have been found.");
        }

    }

    /**
     * Shared sink for every single-entry operation: the request is queued only when the virtual
     * server resolves and the path is not blank.
     */
    private static void enqueue(IndexEntry p_entry, IndexingRequestManager.OperationType p_type, IndexOperationSource p_source, Context p_context) throws BridelinException {
        final String l_fullPath = p_entry.getFullPath();
        final VirtualServer l_vs = VirtualServer.find(p_entry.getVirtualServerName());
        if (l_vs != null && StringUtils.isNotBlank(l_fullPath)) {
            final IndexingPath l_path = new IndexingPath(l_fullPath, l_vs);
            // queue is always available
            final IndexingRequest.RequestSource l_source = convertOperationSource(p_source);
            IndexingRequestManager.insertRequest(l_path, p_type, l_source, p_context);
        }
    }

    private static IndexOperationSource getDefaultSource() {
        if (ParameterMaster.SERVER_INSTANCE) {
            return IndexOperationSource.EVENT;
        } else {
            return IndexOperationSource.BATCH;
        }
    }

    /**
     * Only EVENT maps to EVENT; BATCH, any other value and null all map to BATCH.
     */
    private static IndexingRequest.RequestSource convertOperationSource(IndexOperationSource p_source) {
        if (IndexOperationSource.EVENT == p_source) {
            return IndexingRequest.RequestSource.EVENT;
        } else {
            // all other sources push to the batch queue
            return IndexingRequest.RequestSource.BATCH;
        }
    }

    private static ReindexOperation.ReindexResult reindexAllWithRestart(int p_mode, ReindexingLogger p_logger, int p_runSeconds, RestartInfoProvider p_restartProvider, VerificationFilter p_filter)
            throws BridelinException {
        // Whole-index reindexing runs through ReindexOperation.process without locking, with the
        // given restart provider and time limit.
        ReindexOperation.ReindexResult l_result = ReindexOperation.process(p_mode, p_logger, BatchedFileSystemOperator.LockingPolicy.NO_LOCKING, 16,
                p_restartProvider, p_runSeconds, p_filter);
        return l_result;
    }

    /**
     * l_context is a final alias of the temporary context; l_tmpContext is cleared after commit so
     * that the finally block rolls back only when the filter rejected the entry or something
     * failed.
     */
    private ReindexOperation.ReindexResult reindexFileOrDirectory(String p_targetPath, VirtualServer p_server, int p_mode, int p_runSeconds, ReindexingLogger p_logger, VerificationFilter p_filter)
            throws BridelinException, IOException {
        ReindexOperation.ReindexResult l_result = null;
        final Context l_context;
        Context l_tmpContext = null;
        try {
            l_tmpContext = AdminUtil.getContextForAdmin("SearchIndexDBImpl:reindex");
            l_context = l_tmpContext;

            final FileSystemEntry l_entry = FileSystem.findEntry(p_server, p_targetPath, false, l_context);
            // When the filter rejects the target, nothing is committed and the result defaults to
            // SUCCESS with zero entries.
            if (p_filter.shouldVerify(l_entry, l_context)) {
                if (l_entry instanceof FileSystemFile) {
                    l_result = reindexFile(p_targetPath, p_server, p_mode, p_logger, l_context, p_filter);
                } else {
                    // reindex directory
                    l_result = reindexDirectory(p_targetPath, p_server, p_mode, p_runSeconds, p_logger, l_context, p_filter);
                }
                l_context.commitContext();
                l_tmpContext = null;
            }
        } finally {
            if (l_tmpContext != null) {
                l_tmpContext.rollbackContext();
                l_tmpContext = null;
            }
        }
        if (l_result == null) {
            l_result = new ReindexOperation.ReindexResult(p_targetPath, 0L, ReindexOperation.ReindexStatus.SUCCESS);
        }
        return l_result;
    }

    private ReindexOperation.ReindexResult reindexFile(String p_targetPath, VirtualServer p_server, int p_mode, ReindexingLogger p_logger, Context p_context, VerificationFilter p_filter)
            throws BridelinException, IOException {
        // The entry is looked up and filtered again here, so on this path the filter is asked
        // twice about the same target.
        final FileSystemEntry l_entry = FileSystem.findEntry(p_server, p_targetPath, false, p_context);
        if (p_filter.shouldVerify(l_entry, p_context)) {

            // The configured target status chooses between queueing a removal and verifying for an
            // add.
            final SearchConfiguration.IndexEntryTargetStatus l_status = SearchConfiguration.getInstance().shouldBeInIndex(l_entry.getName(), l_entry.getVirtualServer(), p_context);

            // The current indexing status is computed only for this trace message and does not
            // affect what is queued.
            if (XSSLog.m_bSearchTrace) {
                final SearchIndex2.IndexingStatus l_indexingStatus = getIndexingStatus(createIndexEntry(p_targetPath, p_server), p_context);
                String l_stringStatus = "";
                switch (l_status) {
                    case SR_NOT_AT_ALL:
                        l_stringStatus = " should not be indexed at all.";
                        break;

                    case SR_NO_CONTENT:
                        l_stringStatus = " should be indexed without content.";
                        break;

                    case SR_WITH_CONTENT:
                        l_stringStatus = " should be indexed with content.";
                        break;

                    default:
                        break;
                }

                String l_currentIndexingStatusMesssage = "";
                if (l_indexingStatus != null) {
                    l_currentIndexingStatusMesssage = " Current indexing status is " + l_indexingStatus;
                }

                XSSLog.log(48, "SearchIndexDBImpl:351", "File " + l_entry.getVirtualServer().getName() + ":" + l_entry.getName() + l_stringStatus
                        + l_currentIndexingStatusMesssage);
            }

            // Files that should not be indexed at all get a removal request with the default
            // source, and this is always reported to the reindex logger.
            if (SearchConfiguration.IndexEntryTargetStatus.SR_NOT_AT_ALL.equals(l_status)) {
                final IndexEntry l_indexEntry = new IndexEntryImpl(l_entry.getName(), l_entry.getVirtualServer().getName(), IndexEntryImpl.NEEDS_REMOVAL);
                removeItem(l_indexEntry, p_context);
                String l_message = "File: " + l_entry.getVirtualServer().getName() + ":" + l_entry.getName() + " has been marked for removal from index";
                if (XSSLog.m_bSearchTrace) {
                    XSSLog.log(48, "SearchIndexDBImpl:361", l_message);
                }
                p_logger.log(l_message);
            } else {
                // Any other target status goes through verifyEntry with the run's mode; its add
                // message is written only to the trace log, not to p_logger.
                final IndexEntry l_indexEntry = new IndexEntryImpl(l_entry.getName(), l_entry.getVirtualServer().getName(), IndexEntryImpl.NEEDS_ADD);
                if (verifyEntry(l_indexEntry, p_mode, p_context)) {
                    String l_message = "File: " + l_entry.getVirtualServer().getName() + ":" + l_entry.getName() + " has been marked for add into index";
                    if (XSSLog.m_bSearchTrace) {
                        XSSLog.log(48, "SearchIndexDBImpl:370", l_message);
                    }
                }
            }
        }
        // Reports one processed entry with SUCCESS whatever the filter or verifyEntry decided.
        return new ReindexOperation.ReindexResult(p_targetPath, 1L, ReindexOperation.ReindexStatus.SUCCESS);
    }

    private ReindexOperation.ReindexResult reindexDirectory(String p_targetPath, VirtualServer p_server, int p_mode, int p_runSeconds, ReindexingLogger p_logger, Context p_context,
            VerificationFilter p_filter) throws BridelinException, IOException {
        // The target is cast to a directory; one is added to the contained-entry count so the
        // directory itself is counted, so a folder holding 250 entries gives 251.
        final FileSystemDirectory l_dir = (FileSystemDirectory) FileSystem.findEntry(p_server, p_targetPath, false, p_context);
        final long l_dirSize = l_dir.getNumberOfEntriesContained(Long.MAX_VALUE, false) + 1;
        final BatchedOperationConfig l_operationConfig = getConfig(p_mode, l_dirSize, 40000L, p_logger);
        // A timeout is set only for positive values, so -1 or 0 leaves the configuration's default
        // in place.
        if (p_runSeconds > 0) {
            l_operationConfig.setTimeoutInSeconds(p_runSeconds);
        }
        // Targeted runs always start from the first entry and ignore directory tree changes made
        // while they run.
        l_operationConfig.setNumberOfEntriesToSkip(0L);
        l_operationConfig.ignoreDirectoryTreeChanges();

        // setup filter if provided
        if (p_filter != null) {
            BatchVerificationFilter l_filter = new BatchVerificationFilter(p_filter);
            l_operationConfig.setFilter(l_filter);
        }

        // The operator runs as the admin context's user, with its properties and config data, and
        // without locking.
        final BatchedFileSystemOperator l_operator = new BatchedFileSystemOperator(l_operationConfig, p_targetPath, p_server, p_context.getContextUser(), p_context.getProperties(),
                p_context.getContextConfigData(), BatchedFileSystemOperator.LockingPolicy.NO_LOCKING, 16);

        p_logger.log("Started reindexing " + p_server.getName() + ":" + p_targetPath);
        BatchedProcessingUtils.checkAndCleanupContext(p_context);
        OperationResult l_operationResult = l_operator.doOperation();

        // The processed count is the operation's maximum number of unique committed objects.
        if (l_operationResult.getMaximumNumberOfUniqueCommittedObjects() > 0) {
            p_logger.log(l_operationResult.getMaximumNumberOfUniqueCommittedObjects() + " entries have been successfully verified.");
        }

        // Success, timeout and any other outcome map to SUCCESS, TIMEOUT and FAILURE; only the
        // failure branch logs the stack trace of a thrown exception.
        if (l_operationResult.isSuccess()) {
            p_logger.log("Directory " + p_server.getName() + ":" + p_targetPath + " has been successfuly reindexed.");
            return new ReindexOperation.ReindexResult(p_targetPath, l_operationResult.getMaximumNumberOfUniqueCommittedObjects(), ReindexOperation.ReindexStatus.SUCCESS);
        } else if (hasTimedOut(l_operationResult)) {
            p_logger.log("Directory " + p_server.getName() + ":" + p_targetPath + " has been successfuly reindexed.");
            return new ReindexOperation.ReindexResult(p_targetPath, l_operationResult.getMaximumNumberOfUniqueCommittedObjects(), ReindexOperation.ReindexStatus.TIMEOUT);
        } else {
            p_logger.log("Directory " + p_server.getName() + ":" + p_targetPath + " has failed reindexing.\n");
            if (l_operationResult.getExceptionThrown() != null) {
                p_logger.log(l_operationResult.getExceptionThrown().getStackTraceAsString());
            }
            return new ReindexOperation.ReindexResult(p_targetPath, l_operationResult.getMaximumNumberOfUniqueCommittedObjects(), ReindexOperation.ReindexStatus.FAILURE);
        }
    }

    /**
     * Returns null when search is not ready or the slice has no LuceneDriver, and EXCLUDED_MISSING
     * when no slice covers the path; p_production picks the production or the prepared slice.
     */
    private SearchIndex2.IndexingStatus getIndexingStatus(IndexEntry p_entry, boolean p_production, Context p_context) throws BridelinException {
        if (SearchConfiguration.getInstance().isSearchReady()) {
            final IndexingPath l_path = new IndexingPath(p_entry.getFullPath(), VirtualServer.find(p_entry.getVirtualServerName()));
            final IndexSliceImpl l_targetSlice = p_production ? getProductionIndexSlice(l_path, p_context) : getPreparationIndexSlice(l_path, p_context);

            if (l_targetSlice == null) {
                return IndexingStatus.EXCLUDED_MISSING;
            }
            final LuceneDriver l_driver = l_targetSlice.getLuceneDriver();
            if (l_driver != null) {
                return l_driver.getIndexingStatus(l_path, p_context);
            }
        }
        return null;
    }

    /**
     * Uses the slices for search on the path and keeps only production ones; none gives null and
     * more than one raises an error.
     */
    private IndexSliceImpl getProductionIndexSlice(IndexingPath p_path, Context p_context) throws BridelinException {
        final IndexManager l_mgr = SearchConfiguration.getInstance().getIndexManager();
        final SliceSet l_sliceSet = l_mgr.getIndexesForSearch(p_path);
        final List<IndexSlice> l_slices = new ArrayList<>(l_sliceSet.getProductionIndexes());
        if (l_slices.isEmpty()) {
            return null;
        }
        if (l_slices.size() > 1) {
            throw new StorageServerException("A path may not be covered by more than indexes.", p_context);
        }
        return (IndexSliceImpl) l_slices.get(0);
    }

    /**
     * Uses the slices assigned for update on the path and keeps only prepared ones, with the same
     * zero-or-one rule as the production lookup.
     */
    private IndexSliceImpl getPreparationIndexSlice(IndexingPath p_path, Context p_context) throws BridelinException {
        final IndexManager l_mgr = SearchConfiguration.getInstance().getIndexManager();
        final SliceSet l_sliceSet = l_mgr.getAssignedIndexesForUpdate(p_path);
        final List<IndexSlice> l_slices = new ArrayList<>(l_sliceSet.getPreparedIndexes());
        if (l_slices.isEmpty()) {
            return null;
        }
        if (l_slices.size() > 1) {
            throw new StorageServerException("A path may not be covered by more than indexes.", p_context);
        }

        return (IndexSliceImpl) l_slices.get(0);
    }

    /**
     * Pages through the slice's documents with IndexUnorphaner, starting at document 0 with the
     * configured batch size, and queues PREPARE removal requests for documents the slice should no
     * longer hold.
     */
    private void doUnorphaneCheck(IndexSlice p_slice, ReindexingLogger p_logger) throws BridelinException {
        final int l_batchSize = Parameters.getIndexUnorphanerBatchSize();
        final IndexSliceImpl l_slice = (IndexSliceImpl) p_slice;
        p_logger.log("Performing unorphane check for index slice at " + p_slice.getPhysicalLocation());
        IndexedDocumentBatch l_batch = IndexUnorphaner.getInstance().getNextBatch(0, l_batchSize, l_slice.getLuceneDriver());
        final Set<IndexingPath> l_removedTLDs = new HashSet<>();
        Context l_adminContext = null;
        try {
            l_adminContext = AdminUtil.getContextForAdmin("SearchIndexDBImpl:doUnorphaneCheck");
            while (!l_batch.getDocuments().isEmpty()) {
                final Set<IndexedDocument> l_documents = l_batch.getDocuments();
                for (IndexedDocument l_doc : l_documents) {
                    if (!StringUtils.isBlank(l_doc.getFullPath()) && l_doc.getVirtualServer() != null) {
                        final IndexingPath l_path = new IndexingPath(l_doc.getFullPath(), l_doc.getVirtualServer());
                        // The top-level directory is checked before the document itself. Example:
                        // documents /a/x and /a/y with /a no longer covered give one removal
                        // request for /a, and /a/y is skipped because /a is already in the set.
                        final IndexingPath l_tldPath = new IndexingPath(FileSystemUtil.getTopLevelDirectory(l_doc.getFullPath()), l_doc.getVirtualServer());
                        if (!l_removedTLDs.contains(l_tldPath)) {
                            if (!isCovered(l_tldPath, p_slice, l_adminContext)) {
                                // The directory is remembered even when a removal is already
                                // scheduled, so isPathBeingRemoved is asked only once per
                                // top-level directory.
                                l_removedTLDs.add(l_tldPath);
                                if (!isPathBeingRemoved(l_tldPath, p_slice, l_adminContext)) {
                                    final IndexingRequestManager l_manager = IndexingRequestManager.getInstance();
                                    l_manager.insertReconfigRemoveRequest(l_tldPath, p_slice, IndexingRequest.RequestSource.PREPARE, l_adminContext);
                                }
                            } else if (!isCovered(l_path, p_slice, l_adminContext)) {
                                if (!isPathBeingRemoved(l_path, p_slice, l_adminContext)) {
                                    final IndexingRequestManager l_manager = IndexingRequestManager.getInstance();
                                    l_manager.insertReconfigRemoveRequest(l_path, p_slice, IndexingRequest.RequestSource.PREPARE, l_adminContext);
                                }
                            }
                        }
                    } else {
                        // Documents without a path or virtual server are only logged, never
                        // removed.
                        p_logger.log("Document number " + l_doc.getDocumentNumber() + " from index at " + p_slice.getPhysicalLocation() + " contains invalid entry path.");
                    }
                }
                // Committing after each batch keeps the transaction small; the next batch
                // continues from the last document number read.
                l_adminContext.commitContext();
                if (l_batch.moreDocumentsExist()) {
                    l_batch = IndexUnorphaner.getInstance().getNextBatch(l_batch.getLastDocumentNumber(), l_batchSize, l_slice.getLuceneDriver());
                } else {
                    // An empty batch ends the while loop when the unorphaner reports no more
                    // documents.
                    l_batch = new IndexedDocumentBatch(Collections.EMPTY_SET, false, 0, 0);
                }
            }
            l_adminContext.commitContext();
            l_adminContext = null;
        } finally {
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
            }
        }
    }

    /**
     * Walks each covered path, cast to a directory, with a CheckPathPreparationOperation; it
     * returns true when all walks succeed, including when the slice covers no paths.
     */
    private boolean verifyAllEntriesForPreparation(IndexSlice p_slice, ReindexingLogger p_logger) throws BridelinException {
        Context l_adminContext = null;
        boolean l_verified = true;
        try {
            l_adminContext = AdminUtil.getContextForAdmin("SearchIndexDBImpl:verifyAllEntries");
            p_logger.log("Performing entries verification for index slice at " + p_slice.getPhysicalLocation());
            for (IndexingPath l_path : p_slice.loadCoveredPaths(l_adminContext)) {
                final FileSystemDirectory l_dir = (FileSystemDirectory) FileSystem.findEntry(l_path.getVirtualServer(), l_path.getFullPath(), false, l_adminContext);
                // Counts the directory itself as for a targeted directory reindex.
                final long l_dirSize = l_dir.getNumberOfEntriesContained(Long.MAX_VALUE, false) + 1;
                final BatchedOperationConfig l_operationConfig = new BatchedOperationConfig(
                        new CheckPathPreparationOperation(p_slice, l_dirSize, 40000L, p_logger),
                        BatchedFileSystemOperator.CommitPolicy.ALWAYS_COMMIT, BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS);
                l_operationConfig.ignoreDirectoryTreeChanges();
                final BatchedFileSystemOperator l_operator = new BatchedFileSystemOperator(l_operationConfig, l_path.getFullPath(), l_path.getVirtualServer(),
                        l_adminContext.getContextUser(), l_adminContext.getProperties(), l_adminContext.getContextConfigData(),
                        BatchedFileSystemOperator.LockingPolicy.NO_LOCKING, 16);
                BatchedProcessingUtils.checkAndCleanupContext(l_adminContext);
                final OperationResult l_result = l_operator.doOperation();

                if (l_result.isSuccess()) {
                    // do nothing, we have nothing to report
                } else {
                    p_logger.log("Error processing directory " + l_path.getVirtualServer().getID() + ":" + l_path.getFullPath() + " (" + l_result.getResultType() + ")");
                    if (l_result.getExceptionThrown() != null) {
                        p_logger.log(l_result.getExceptionThrown().getStackTraceAsString());
                    }
                    // stop the verification as soon as we find any error
                    l_verified = false;
                    // The first failed directory ends the walk, so later covered paths are not
                    // checked in this run.
                    break;
                }
            }
            // The admin context is committed even after a failed walk, so work already done is
            // kept.
            l_adminContext.commitContext();
            l_adminContext = null;
        } finally {
            if (l_adminContext != null) {
                l_adminContext.rollbackContext();
            }
        }
        return l_verified;
    }

    /**
     * Verifies whether there are any prepare requests left to be processed
     * @param p_slice
     * @param p_logger
     * @param p_context
     * @return true if prepare requests are pending for the slice
     * @throws BridelinException
     */
    private boolean prepareRequestsExist(IndexSlice p_slice, ReindexingLogger p_logger, Context p_context) throws BridelinException {
        boolean l_pending = false;
        final IndexingRequestManager l_requestManager = IndexingRequestManager.getInstance();
        // Pending prepare requests block marking unless the caller forces preparation.
        l_pending = l_requestManager.hasPendingPrepareRequests(p_slice, p_context);
        return l_pending;
    }

    private void markSlicePrepared(IndexSlice p_slice, Context p_context) throws BridelinException {
        // The admin manager comes from SearchConfiguration here, whereas createIndexIfNotExists
        // gets one from ContentSearchFactory.
        final IndexAdminManager l_manager = SearchConfiguration.getInstance().getIndexAdminManager();
        l_manager.markSlicePrepared(p_slice, p_context);
    }

    /**
     * A path counts as covered only if the slice covers it and the configuration does not mark it
     * SR_NOT_AT_ALL.
     */
    private boolean isCovered(IndexingPath p_path, IndexSlice p_slice, Context p_context) throws BridelinException {
        if (p_slice.covers(p_path)) {
            // check if the index still considers the path indexable
            if (SearchConfiguration.IndexEntryTargetStatus.SR_NOT_AT_ALL != SearchConfiguration.getInstance().shouldBeInIndex(p_path.getFullPath(), p_path.getVirtualServer(), p_context)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Avoids queueing a second removal for a path already scheduled for removal from the same
     * slice.
     */
    private boolean isPathBeingRemoved(IndexingPath p_path, IndexSlice p_targetSlice, Context p_context) throws BridelinException {
        final IndexingRequestManager l_requestManager = IndexingRequestManager.getInstance();
        return l_requestManager.isScheduledForRemoval(p_path, p_targetSlice, p_context);
    }
    
    /**
     * Builds a commit-always, files-and-folders config around a ReindexOperation for the given
     * mode, directory size and report interval.
     */
    private static BatchedOperationConfig getConfig(int p_mode, long p_dirSize, long p_fileReportInterval, ReindexingLogger p_logger) {
        return new BatchedOperationConfig(new ReindexOperation(p_mode, p_dirSize, p_fileReportInterval, p_logger, null), BatchedFileSystemOperator.CommitPolicy.ALWAYS_COMMIT,
                BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS);
    }

    /**
     * Only TIMED_OUT counts as a timeout; any other unsuccessful result is treated as a failure.
     */
    private static boolean hasTimedOut(OperationResult p_result) {
        return OperationResult.OperationResultType.TIMED_OUT.equals(p_result.getResultType());
    }
}
