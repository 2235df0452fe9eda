/*
 * Batched traversal step that compares each visited entry with its current state in one index
 * slice and queues indexing requests to bring the two in line. For every entry it first checks
 * that search is ready and the index is mounted. It then asks the slice's Lucene driver for the
 * entry's indexing status, maps that status to add, update, remove or nothing, and schedules the
 * request with the manager, tagged as coming from the PREPARE source. Finally it counts the entry
 * and, when a logger is present, reports progress at the intervals the ProgressCounter decides.
 */
package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.IndexSlice;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.api.search.content.index.SearchIndex2;
import com.bridelin.storageServer.api.search.logger.ReindexingLogger;
import com.bridelin.storageServer.search.content.IndexSliceImpl;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.engine.IndexingRequest;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.util.XSSLog;

public class CheckPathPreparationOperation extends BatchedFileSystemOperation {

	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/CheckPathPreparationOperation.java#2 $");
	}
	/**
	 * Logging constant for reporting.
	 */
	public static final long FILE_REPORT_DISABLED = -1;

	/**
	 * The logger may be null; in that case progress reporting and the per-entry scheduled messages
	 * are skipped.
	 */
	public CheckPathPreparationOperation(IndexSlice p_checkedSlice, long p_entriesToProcess, long p_fileReportSpan, ReindexingLogger p_logger) {
		m_checkedSlice = p_checkedSlice;
		m_logger = p_logger;
		m_counter = new ProgressCounter(p_entriesToProcess, p_fileReportSpan);
	}

	@Override
	public void doOperationOnOneEntry(FileSystemEntry p_entry, BatchedFileSystemOperation.TraversingDirection p_direction, Context p_context) throws BridelinException {
		// do not perform this task if the index volume has gone out
		if(!SearchConfiguration.getInstance().isSearchReady())
			throw new StorageServerException("Search has been disabled.", p_context);

		// Both checks run on every entry before any index access, so if the volume disappears
		// partway through a traversal, the call for the next entry throws.
		if(!SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING))
			throw new StorageServerException("Index directory not available.", p_context);

		IndexingRequestManager.OperationType l_operationType = null;
		SearchConfiguration.IndexEntryTargetStatus l_status = SearchConfiguration.getInstance().shouldBeInIndex(p_entry.getName(), p_entry.getVirtualServer(), p_context);
		// The slice must be an IndexSliceImpl, because the driver is taken from that class; any
		// other IndexSlice implementation causes a ClassCastException here.
		LuceneDriver l_driver = ((IndexSliceImpl)m_checkedSlice).getLuceneDriver();
		SearchIndex2.IndexingStatus l_indexingStatus = l_driver.getIndexingStatus(new IndexingPath(p_entry.getName(), p_entry.getVirtualServer()), p_context);

		// trace search
		if(XSSLog.m_bSearchTrace)
			{
			String l_stringStatus = "";
			// A target status that no case matches leaves the phrase empty, so the message then
			// shows only the entry and, when known, its indexing status.
			switch(l_status)
				{
				case SR_NOT_AT_ALL : { l_stringStatus = " should not be indexed at all."; break; }
				case SR_NO_CONTENT: { l_stringStatus = " should be indexed without content."; break; }
				case SR_WITH_CONTENT : { l_stringStatus = " should be indexed with content."; break; }
				default: { break; }
				}
			String l_currentIndexingStatusMesssage = "";
			if(l_indexingStatus != null)
				{
				l_currentIndexingStatusMesssage = " Current indexing status is " + l_indexingStatus;
				}
			XSSLog.log(
					48, "CheckPathPreparationOperation:118", "Entry " + p_entry.getVirtualServer().getName() + ":" + p_entry.getName() + l_stringStatus + l_currentIndexingStatusMesssage
					);
			}

		// perform the comparison and add documents (only those which are okey) to the indexing queue
		l_operationType = getEntryOperation(l_status, l_indexingStatus, p_entry, p_context);
		// When no operation is needed, nothing is queued and no scheduled message is written, but
		// the entry is still counted below.
		if(l_operationType != null)
			{
			IndexingPath l_path = new IndexingPath(p_entry.getName(), p_entry.getVirtualServer());
			// Removal passes only the path and the slice to the manager, while add and update pass
			// the whole entry.
			if(IndexingRequestManager.OperationType.REMOVE == l_operationType) {
				scheduleForRemoval(l_path, m_checkedSlice, p_context);
			} else {
				scheduleForAddOrUpdate(p_entry, l_operationType, m_checkedSlice, p_context);
			}
			String l_message = "Entry " + p_entry.getVirtualServer().getName() + ":" + p_entry.getName() + " scheduled for indexing.";
			if(XSSLog.m_bSearchTrace)
				{
				XSSLog.log(48, "ReindexOperation:181", l_message);
				}
			if(m_logger != null)
				{
				m_logger.log(l_message);
				}
			}

		// The counter grows for every entry that gets this far, whether it was scheduled or not.
		// It does not grow when an earlier step threw. The progress checks and messages are based
		// on this value.
		m_documentCounter++;
		// isLoggingEnabled is checked first, so the counter's threshold test runs only when a
		// logger exists; that also guarantees m_logger is non-null for the unguarded log calls
		// below.
		if(isLoggingEnabled() && m_counter.loggingPercentageReached(m_documentCounter)) {
			long l_percent = m_counter.getProcessedInPercent(m_documentCounter);
			String l_message = "  Processed " + l_percent + "%, there are " + m_counter.getEntriesToProcess(m_documentCounter) +" entries to be processed left.";
			if(XSSLog.m_bSearchTrace)
				{
				XSSLog.log(48, "CheckPathPreparationOperation:134", l_message);
				}
			m_logger.log(l_message);
			StringBuilder l_log = new StringBuilder();
			l_log.append("  Processed ");
			l_log.append(m_documentCounter);
			l_log.append(" entries in ");
			l_log.append(FileSystemUtil.getTopLevelDirectory(p_entry.getName()));
			l_log.append(" directory tree, last processed entry was ");
			l_log.append(p_entry.getName());
			l_log.append(" from virtual server ");
			l_log.append(p_entry.getVirtualServer().getName());
			m_logger.log(l_log.toString());
		}
	}

	@Override
	public BatchedFileSystemOperator.TraversalType getOperationTraversalType() {
		return BatchedFileSystemOperator.TraversalType.DOWN_ONLY;
	}

	private IndexingRequestManager.OperationType getEntryOperation(SearchConfiguration.IndexEntryTargetStatus p_targetStatus, SearchIndex2.IndexingStatus p_currentIndexingStatus, FileSystemEntry p_entry, Context p_context) throws StorageServerException {
		// Mapping from current status to action: INDEXED, CONTENT_FAILED and EXCLUDED_MISSING need
		// nothing; MISSING is added; EXCLUDED_PRESENT is removed; CONTENT_CHANGED and
		// METADATA_CHANGED are updated. Any other value, including null, ends in the exception
		// below, because equals on a constant returns false for null.
		if(SearchIndex2.IndexingStatus.CONTENT_FAILED.equals(p_currentIndexingStatus)
			|| SearchIndex2.IndexingStatus.EXCLUDED_MISSING.equals(p_currentIndexingStatus)
			|| SearchIndex2.IndexingStatus.INDEXED.equals(p_currentIndexingStatus)
			) {
			return null;
		} else if (SearchIndex2.IndexingStatus.MISSING.equals(p_currentIndexingStatus)) {
			return IndexingRequestManager.OperationType.ADD;
		} else if (SearchIndex2.IndexingStatus.EXCLUDED_PRESENT.equals(p_currentIndexingStatus)) {
			return IndexingRequestManager.OperationType.REMOVE;
		} else if (SearchIndex2.IndexingStatus.CONTENT_CHANGED.equals(p_currentIndexingStatus)
			|| SearchIndex2.IndexingStatus.METADATA_CHANGED.equals(p_currentIndexingStatus)
			) {
			return IndexingRequestManager.OperationType.UPDATE;
		} else {
			throw new StorageServerException("Unrecognized indexing status '" + p_currentIndexingStatus + "'", p_context);
		}
	}

	/**
	 * Schedules given index path for removal from index in the {@link IndexingRequestManager}.
	 *
	 * @param p_path the path to remove
	 * @param p_checkedSlice the slice from which the path should be removed
	 * @param p_context the context to use
	 * @throws StorageServerException
	 */
	private void scheduleForRemoval(IndexingPath p_path, IndexSlice p_checkedSlice, Context p_context) throws StorageServerException
		{
		IndexingRequestManager.getInstance().insertReconfigRemoveRequest(p_path, p_checkedSlice, IndexingRequest.RequestSource.PREPARE, p_context);
		}

	private void scheduleForAddOrUpdate(FileSystemEntry p_entry, IndexingRequestManager.OperationType p_type, IndexSlice p_checkedSlice, Context p_context) throws StorageServerException
	{
	IndexingRequestManager.getInstance().insertRequest(p_entry, p_type, IndexingRequest.RequestSource.PREPARE, m_checkedSlice, null, p_context);
	}

	private boolean isLoggingEnabled() {
		// A progress line is written only when there is a logger and the counter's own logging is
		// enabled.
		return (m_logger != null && m_counter.isLoggingEnabled());
	}

	private IndexSlice m_checkedSlice;

	private final ReindexingLogger m_logger;

	private final ProgressCounter m_counter;

	private long m_documentCounter = 0;
}
