/*
 * Rebuilds the database-backed search index so that it matches what the search configuration says
 * each entry should be. The static process method is the driver: it loads the saved restart record
 * and walks the virtual servers in comparator order and, within each, the top-level directories in
 * name order. For each directory it runs a batched operator with a new instance of this class,
 * saving the restart record before and after the run. It stops on an administrator kill, a timeout
 * or a failure. Each entry goes through doOperationOnOneEntry, which schedules an index update or
 * removal, periodically saves the position reached and logs progress. The restart record is
 * cleared only when the whole run completes.
 */
package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.api.VirtualServerComparator;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.fileSystem.batchedProcessing.BatchedOperationConfig;
import com.bridelin.fileSystem.batchedProcessing.BatchedProcessingUtils;
import com.bridelin.fileSystem.batchedProcessing.OperationResult;
import com.bridelin.fileSystem.batchedProcessing.RestartInfo;
import com.bridelin.fileSystem.batchedProcessing.RestartInfoProvider;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.ContentSearch3;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.storageServer.api.search.content.index.VerificationFilter;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.util.XSSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ReindexOperation extends BatchedFileSystemOperation {
	/**
	 * process maps the last operator result onto one of these values: a success, a timeout (work
	 * remains and the restart record is kept), or any other stopping result.
	 */
	public enum ReindexStatus {
		SUCCESS,
		FAILURE,
		TIMEOUT
	};

	/**
	 * Result handed back by process; the path is always "/" and the count is the number of
	 * committed entries, or 0 on failure.
	 */
	public static class ReindexResult {
		public ReindexResult(final String p_targetPath, final long p_processedDocuments, final ReindexStatus p_status) {
			m_fullPath = p_targetPath;
			m_documentCounter = p_processedDocuments;
			m_status = p_status;
		}

		/**
		 * @return the fullPath
		 */
		public String getFullPath() {
			return m_fullPath;
		}

		/**
		 * @return the documentCounter
		 */
		public long getDocumentCounter() {
			return m_documentCounter;
		}

		/**
		 * @return the status
		 */
		public ReindexStatus getStatus() {
			return m_status;
		}

		private String m_fullPath;
		private long m_documentCounter = 0;
		private ReindexStatus m_status;
	}

	/**
	 * The entry total and report interval feed a ProgressCounter; process passes the directory
	 * subtree size and ProgressCounter.DEFAULT_ENTRY_COUNT_REPORT_INTERVAL.
	 */
	public ReindexOperation(final int p_mode, long p_entriesToProcess, long p_fileReportSpan,
			final ReindexingLogger p_logger, final RestartInfoProvider p_restartInfoProvider) {
		m_mode = p_mode;
		m_logger = p_logger;
		m_restartInfoProvider = p_restartInfoProvider;
        m_counter = new ProgressCounter(p_entriesToProcess, p_fileReportSpan);
	}

	@Override
	public void doOperationOnOneEntry(FileSystemEntry entry,
			TraversingDirection traveringDirection, Context c)
			throws BridelinException {
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			throw new StorageServerException("Search has been disabled.", c);
		}
		if (!SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING)) {
			throw new StorageServerException("Index directory not available.", c);
		}

		IndexingRequestManager.OperationType l_opType = null;
		// The target status decides between update and removal below; the trace block only reports
		// it together with the current indexing status.
		SearchConfiguration.IndexEntryTargetStatus l_status = SearchConfiguration.getInstance()
				.shouldBeInIndex(entry.getName(), entry.getVirtualServer(), c);

		final ContentSearch3 l_inst = ContentSearchFactory.createContentSearch3();
		// The search's own index is a SearchIndexImpl (or null), which hands reindexing to a new
		// SearchIndexDBImpl too; that class holds no state.
		final SearchIndexDBImpl l_searchIndex = new SearchIndexDBImpl();

		if (XSSLog.m_bSearchTrace) {
			final SearchIndex2.IndexingStatus l_indexingStatus = l_searchIndex
					.getIndexingStatus(l_searchIndex.createIndexEntry(entry.getName(),
							entry.getVirtualServer()), c);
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
			XSSLog.log(48, "ReindexOperation:159", "Entry "
					+ entry.getVirtualServer().getName() + ":" + entry.getName() + l_stringStatus + l_currentIndexingStatusMesssage);
		}

		// For an entry that should be indexed, mode 2 always updates, and other modes update only
		// when verification says so, with full verification in mode 1. An entry that should not be
		// indexed is removed when a full verification says it needs it.
		if (!SearchConfiguration.IndexEntryTargetStatus.SR_NOT_AT_ALL.equals(l_status)) {
			boolean l_fullVerify = (m_mode == 1);
			if (m_mode == 2 ||
					l_searchIndex.entryNeedsVerification(entry.getName(), entry.getVirtualServer(), l_fullVerify, c)
					) {
				l_opType = IndexingRequestManager.OperationType.UPDATE;
				l_searchIndex.updateItem(l_searchIndex.createIndexEntry(entry.getName(),
						entry.getVirtualServer()), SearchIndex2.IndexOperationSource.BATCH, c);
			}
		} else if (l_searchIndex.entryNeedsVerification(entry.getName(), entry.getVirtualServer(), true, c)) {
			l_opType = IndexingRequestManager.OperationType.REMOVE;
			l_searchIndex.removeItem(l_searchIndex.createIndexEntry(entry.getName(),
					entry.getVirtualServer()), SearchIndex2.IndexOperationSource.BATCH, c);
		}

		// A null operation type means the entry needed neither update nor removal, so nothing is
		// logged for it.
		if (l_opType != null) {
			String l_message = "Entry " + entry.getVirtualServer().getName() + ":" + entry.getName()
					+ " scheduled for indexing.";

			if (XSSLog.m_bSearchTrace) {
				XSSLog.log(48, "ReindexOperation:181", l_message);
			}
			m_logger.log(l_message);
		}

		// The counter counts every entry this instance handles, changed or not; process creates
		// one instance per top-level directory, so it starts at 0 for each.
		m_documentCounter++;
		// Every batch-size entries the position is saved; with a batch size of 100, records with
		// position 100, 200 and so on are written. The entry must lie inside the directory named
		// in the stored record, or the run stops with an exception.
		if (m_restartInfoProvider != null &&
				m_documentCounter % m_restartInfoProvider.getBatchSize() == 0) {
			final RestartInfo l_info = m_restartInfoProvider.loadRestartInfo(c);

			if (l_info.isValid()) {
				if (!FileSystemUtil.isPathChildOrSelf(l_info.getLastProcessedDirectoryName(),
						entry.getName())) {
					throw new StorageServerContextFreeException("Processed entry " +
							entry.getName() + " does not belong to " +
							l_info.getLastProcessedDirectoryName() + " subtree.");
				}

				final RestartInfo l_newPosition = RestartInfo.create(l_info.getLastProcessedDirectoryName(),
						entry.getVirtualServer(),
						m_documentCounter);
				m_restartInfoProvider.saveRestartInfo(l_newPosition, c);
			}
		}

		// With 1000 entries and the default interval, the counter step is min(40000, 1000*5/100) =
		// 50, so a line appears every 50 entries, about every 5%.
		if (isLoggingEnabled() &&
			m_counter.loggingPercentageReached(m_documentCounter)) {
			long l_percent = m_counter.getProcessedInPercent(m_documentCounter);
			String l_message = "  Processed " + l_percent + "%, there are " +
					m_counter.getEntriesToProcess(m_documentCounter) + " entries to be processed.";

			if (XSSLog.m_bSearchTrace) {
				XSSLog.log(48, "ReindexOperation:226", l_message);
			}
			m_logger.log(l_message);

			// The extra line names the recorded directory tree, so it reads the restart record
			// again rather than trusting local state.
			if (m_restartInfoProvider != null) {
				final RestartInfo l_info = m_restartInfoProvider.loadRestartInfo(c);
				StringBuilder l_log = new StringBuilder();
				l_log.append("  Processed ");
				l_log.append(m_documentCounter);
				l_log.append(" entries in ");
				l_log.append(l_info.getLastProcessedDirectoryName());
				l_log.append(" directory tree, last processed entry was ");
				l_log.append(entry.getName());
				l_log.append(" from virtual server ");
				l_log.append(entry.getVirtualServer().getName());
				m_logger.log(l_log.toString());
			}
		}
	}

	@Override
	public BatchedFileSystemOperator.TraversalType getOperationTraversalType() {
		return BatchedFileSystemOperator.TraversalType.DOWN_ONLY;
	}

	/**
	 * Every directory is committed in its own batches, and the context is committed after each
	 * restart record is saved, so a later failure cannot undo earlier positions. Returns SUCCESS
	 * with the committed count, TIMEOUT with the count so far, or FAILURE with 0.
	 */
	public static ReindexResult process(final int p_mode, final ReindexingLogger p_logger,
			final BatchedFileSystemOperator.LockingPolicy p_lockingPolicy, final int p_logicalServerTask,
			final RestartInfoProvider p_provider, final int p_timeoutSeconds,
			final VerificationFilter p_filter) throws BridelinException {

		long l_docCount = 0;
		OperationResult l_lastResult = null;
		Context l_context = null;
		try {
			l_context = AdminUtil.getContextForAdmin("RestartableOperationProcessor");
			final RestartInfo l_info = p_provider.loadRestartInfo(l_context);
			final long l_started = System.currentTimeMillis();

			VirtualServer l_lastVirtualServer = null;
			if (l_info.isValid()) {
				l_lastVirtualServer = l_info.getVirtualServer();
				p_logger.log("Continuing from " + l_lastVirtualServer.getName() +
						":" + l_info.getLastProcessedDirectoryName() +
						", file number " + l_info.getBatchPosition());
			}
			boolean l_continueProcessing = true;
			// Set when the overall timeout ends a loop below while servers or directories remain.
			boolean l_timedOut = false;

			// On restart the list begins at the server recorded last; servers before it are
			// already done.
			List<VirtualServer> l_serversToProcess = fetchVirtualServersToProcess(l_info, l_context);
			for (final Iterator<VirtualServer> l_serversIterator = l_serversToProcess.iterator();
				l_serversIterator.hasNext() && !(l_timedOut = timeoutExceeded(l_started, p_timeoutSeconds));) {
				final VirtualServer l_serverToProcess = l_serversIterator.next();
				// When restarting on this server, skip the top level directories processed before
				List<String> l_tldsToProcess = null;
				// On the server where the last run stopped, directories sorting before the
				// recorded one are dropped; the recorded one itself stays and is resumed.
				if (l_lastVirtualServer != null && l_lastVirtualServer.equals(l_serverToProcess)) {
					List<String> l_allTlds = fetchTopLevelDirectoriesToProcess(l_serverToProcess, l_context);
					l_tldsToProcess = filterOutRestartDirectory(l_allTlds, l_info.getLastProcessedDirectoryName());
				} else {
					l_tldsToProcess = fetchTopLevelDirectoriesToProcess(l_serverToProcess, l_context);
				}
				// Cleared so that the directory filter applies only to the first matching server.
				l_lastVirtualServer = null;

				p_logger.log("Processing virtual server with name " + l_serverToProcess.getName());
				// The saved position applies only to the first directory processed on the server
				// where the last run stopped; it is reset to 0 after each directory.
				long l_batchPosition = l_serverToProcess.equals(l_info.getVirtualServer()) ? l_info.getBatchPosition() : 0;
				boolean l_saveNewRestartInfo = false;
				for (final Iterator<String> l_tldIterator = l_tldsToProcess.iterator();
					l_continueProcessing && l_tldIterator.hasNext() && !(l_timedOut = timeoutExceeded(l_started, p_timeoutSeconds));) {

					final String l_tldName = l_tldIterator.next();

					p_logger.log(" Processing subtree of the top level directory " + l_tldName);
					// From the second directory on a server, the record moves to the new directory
					// at position 0 before anything else happens there.
					if (l_saveNewRestartInfo) {
						final RestartInfo l_currentDir = RestartInfo.create(l_tldName, l_serverToProcess, 0);
						p_provider.saveRestartInfo(l_currentDir, l_context);
						l_context.commitContext();
					}
					final FileSystemDirectory l_dir = (FileSystemDirectory) FileSystem.findEntry(l_serverToProcess, l_tldName, false, l_context);

					// The plus one counts the directory itself, giving the total that the progress
					// percentages are based on.
					final long l_dirSize = l_dir.getNumberOfEntriesContained(Long.MAX_VALUE, false) + 1;
					final BatchedOperationConfig l_operationConfig = new BatchedOperationConfig(
							new ReindexOperation(p_mode, l_dirSize, ProgressCounter.DEFAULT_ENTRY_COUNT_REPORT_INTERVAL, p_logger, p_provider),
							BatchedFileSystemOperator.CommitPolicy.ALWAYS_COMMIT,
							BatchedFileSystemOperator.TargetEntryType.FILES_AND_FOLDERS
					);

					// The operator gets only the time left; for example, a 3600 s limit with
					// 1250.5 s elapsed leaves 3600 - 1250 = 2350 s.
					if (p_timeoutSeconds > 0) {
						long l_runTime = System.currentTimeMillis() - l_started;
						int l_secondsLeft = p_timeoutSeconds - (int) (l_runTime / 1000);
						l_operationConfig.setTimeoutInSeconds(l_secondsLeft);
					}

					l_operationConfig.setNumberOfEntriesToSkip(l_batchPosition);
					l_operationConfig.ignoreDirectoryTreeChanges();
					if (p_filter != null) {
						BatchVerificationFilter l_filter = new BatchVerificationFilter(p_filter);
						l_operationConfig.setFilter(l_filter);
					}

					final BatchedFileSystemOperator l_operator = new BatchedFileSystemOperator(l_operationConfig,
							l_tldName, l_serverToProcess,
							l_context.getContextUser(),
							l_context.getProperties(),
							l_context.getContextConfigData(),
							p_lockingPolicy,
							p_logicalServerTask);
					// This must be saved to the db before batched operator changes it
					final RestartInfo l_restartInfoBefore = RestartInfo.create(l_tldName, l_serverToProcess, l_batchPosition);
					// Saving and committing here means a crash during the run restarts from this
					// directory at the skip position.
					p_provider.saveRestartInfo(l_restartInfoBefore, l_context);
					l_context.commitContext();

					BatchedProcessingUtils.checkAndCleanupContext(l_context);
					final OperationResult l_result = l_operator.doOperation();
					// The record is advanced past what was committed; resuming at 200 with 300
					// committed saves position 500.
					long l_committedObjects = l_result.getMaximumNumberOfUniqueCommittedObjects();
					if (l_committedObjects > 0) {
						final RestartInfo l_restartInfoAfter = RestartInfo.create(l_tldName, l_serverToProcess, l_batchPosition + l_committedObjects);
						p_provider.saveRestartInfo(l_restartInfoAfter, l_context);
						l_context.commitContext();
						l_docCount += l_committedObjects;
					}
					// The saved skip count applies only once; the next directory begins at its
					// first entry.
					l_batchPosition = 0;
					l_saveNewRestartInfo = true;

					// An administrator kill, a timeout, an operation failure or another failure
					// stops all remaining directories and servers.
					l_continueProcessing = !OperationResult.OperationResultType.KILLED_BY_ADMINISTRATOR.equals(l_result.getResultType()) &&
							!OperationResult.OperationResultType.TIMED_OUT.equals(l_result.getResultType()) &&
							!OperationResult.OperationResultType.OPERATION_FAILURE.equals(l_result.getResultType()) &&
							!OperationResult.OperationResultType.OTHER_FAILURE.equals(l_result.getResultType());
					l_lastResult = l_result;
					// Timeouts are not logged as errors here; only non-successful results other
					// than a timeout are.
					if (hasFailed(l_lastResult)) {
						p_logger.log("Error processing directory " + l_tldName + " (" + l_lastResult.getResultType() + ")");
						if (l_lastResult.getExceptionThrown() != null) {
							p_logger.log(l_lastResult.getExceptionThrown().getStackTraceAsString());
						}
					}
				}
			}

			// Work left when the overall timeout expired ends the run as the operator's own
			// timeout does: the restart record stays and the timeout is reported.
			if (l_continueProcessing && l_timedOut) {
				// A synthetic TIMED_OUT result makes the return below report TIMEOUT, as when the
				// operator itself times out.
				l_continueProcessing = false;
				l_lastResult = new OperationResult("/", ReindexOperation.class.getName(), OperationResult.OperationResultType.TIMED_OUT, null, null, null);
			}
			// Only a run that went through every server and directory clears the restart record;
			// any stop leaves it for the next run.
			if (l_continueProcessing) {
				final RestartInfo l_emptyRestartInfo = RestartInfo.createEmpty();
				p_provider.saveRestartInfo(l_emptyRestartInfo, l_context);
				l_context.commitContext();
			}
		} finally {
			// Rolling back in finally drops whatever was not committed, including when an
			// exception leaves the loops.
			if (l_context != null) {
				l_context.rollbackContext();
			}
		}

		// A null last result means no directory was run at all.
		if (l_lastResult != null) {
			if (l_lastResult.isSuccess()) {
				return new ReindexResult("/", l_docCount, ReindexStatus.SUCCESS);
			} else if (hasTimedOut(l_lastResult)) {
				return new ReindexResult("/", l_docCount, ReindexStatus.TIMEOUT);
			} else {
				return new ReindexResult("/", 0, ReindexStatus.FAILURE);
			}
		}

		// Reached when there was nothing to do.
		return new ReindexResult("/", l_docCount, ReindexStatus.SUCCESS);
	}

	private boolean isLoggingEnabled() {
		return (m_logger != null) && m_counter.isLoggingEnabled();
	}

	/**
	 * Servers are sorted with the comparator, and on restart those comparing at or after the
	 * recorded server are kept, so that server itself is processed again.
	 */
	private static List<VirtualServer> fetchVirtualServersToProcess(final RestartInfo p_restartInfo, final Context p_context
			) throws BridelinException {
		final List<VirtualServer> l_allVirtualServers = new ArrayList<VirtualServer>();
		final List<VirtualServer> l_filtered = new ArrayList<VirtualServer>();
		l_allVirtualServers.addAll(Arrays.asList(VirtualServer.findVirtualServers()));

		final VirtualServerComparator l_comparator = new VirtualServerComparator();
		Collections.sort(l_allVirtualServers, l_comparator);

		if (p_restartInfo.isValid()) {
			final VirtualServer l_lastVirtualServer = p_restartInfo.getVirtualServer();
			for (final VirtualServer l_vs : l_allVirtualServers) {
				if (l_comparator.compare(l_vs, l_lastVirtualServer) >= 0) {
					l_filtered.add(l_vs);
				}
			}
		} else {
			l_filtered.addAll(l_allVirtualServers);
		}

		Collections.sort(l_filtered, l_comparator);
		return l_filtered;
	}

	private static List<String> fetchTopLevelDirectoriesToProcess(final VirtualServer p_virtualServer,
			final Context p_context)
			throws BridelinException {
		final List<String> l_tlds = new ArrayList<String>();

		// Natural string order keeps the directory order the same between runs, which the restart
		// filter relies on.
		l_tlds.addAll(Arrays.asList(FileSystem.findTopLevelDirectoryEntries(p_virtualServer, p_context)));
		Collections.sort(l_tlds);

		return l_tlds;
	}

	/**
	 * Keeps directories whose base name sorts at or after the recorded one. With a blank recorded
	 * name the list comes back empty.
	 */
	private static List<String> filterOutRestartDirectory(final List<String> p_topLevelDirectoryNames,
			final String p_lastProcessedTldName) {
		final List<String> l_tlds = new ArrayList<String>(p_topLevelDirectoryNames);
		Collections.sort(l_tlds);
		final List<String> l_filtered = new ArrayList<String>();
		if (StringUtils.isNotBlank(p_lastProcessedTldName)) {
			for (final String l_tldName : l_tlds) {
				if (FileSystemUtil.getBaseName(l_tldName).compareTo(
						FileSystemUtil.getBaseName(p_lastProcessedTldName)) >= 0) {
					l_filtered.add(l_tldName);
				}
			}
		}
		return l_filtered;
	}

	private static boolean timeoutExceeded(final long p_startTime, final int p_timeoutSeconds) {
		// Any negative limit, including -1, means no time limit.
		if (p_timeoutSeconds == -1 || p_timeoutSeconds < 0) {
			return false;
		}
		// The limit is widened to long before multiplying; 30 s becomes 30000 ms.
		return (System.currentTimeMillis() - p_startTime) > (p_timeoutSeconds * 1000L);
	}

	private static boolean hasFailed(final OperationResult p_result) {
		return !p_result.isSuccess() && !hasTimedOut(p_result);
	}

	private static boolean hasTimedOut(final OperationResult p_result) {
		return OperationResult.OperationResultType.TIMED_OUT.equals(p_result.getResultType());
	}

	/**
	 * Mode 1 asks for full verification and mode 2 forces an update of every entry that should be
	 * indexed.
	 */
	private final int m_mode;
	private final ReindexingLogger m_logger;
	private final RestartInfoProvider m_restartInfoProvider;
    private final ProgressCounter m_counter;

	private long m_documentCounter = 0;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/ReindexOperation.java#12 $");
	}
}
