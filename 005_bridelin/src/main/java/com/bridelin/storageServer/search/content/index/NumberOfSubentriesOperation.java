/*
 * Compares, for each entry a batched traversal hands it, how many index entries the search index
 * holds for its path with how many database entries the entry stands for, and writes one table row
 * per entry with both counts. The per-entry counts also go into running totals. Callers read these
 * totals through the two getters once the traversal has finished. When a progress counter is
 * given, a percentage line goes to the console each time the counter's step is reached.
 */
package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperation;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.search.content.IndexingPath;
import com.bridelin.storageServer.search.content.LuceneDriver;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.util.ApirunTableLogger;

import java.util.Arrays;

public class NumberOfSubentriesOperation extends BatchedFileSystemOperation {
	/**
	 * The progress counter may be null, as the two-argument constructor passes; progress reporting
	 * is then skipped.
	 */
	public NumberOfSubentriesOperation(final LuceneDriver p_driver, final ApirunTableLogger p_logger, final ProgressCounter p_counter) {
		m_driver = p_driver;
		m_logger = p_logger;
		m_progressCounter = p_counter;
	}

	public NumberOfSubentriesOperation(final LuceneDriver p_driver, final ApirunTableLogger p_logger) {
		this(p_driver, p_logger, null);
	}

	@Override
	public void doOperationOnOneEntry(FileSystemEntry entry,
			TraversingDirection traveringDirection, Context c)
			throws BridelinException {
		// Both checks run for every entry, so search being disabled or the index being unmounted
		// partway through stops the traversal with an exception.
		if (!SearchConfiguration.getInstance().isSearchReady()) {
			throw new StorageServerException("Search has been disabled.", c);
		}
		if (!SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING)) {
			throw new StorageServerException("Index directory not available.", c);
		}

		final IndexingPath l_path = new IndexingPath(entry.getName(), entry.getVirtualServer());

		// Get number of entries in index from search index
		long l_indexSize = 0;
		long l_dbSize = 0;

		// The index count is the entries indexed under the path plus the documents matching the
		// path itself.
		l_indexSize = m_driver.getNumberOfEntriesContained(l_path)
				+ m_driver.getNumberOfMatchingDocuments(l_path);

		if (entry instanceof FileSystemDirectory) {
			// Get number of entries in folder subtree including the folder itself from database
			FileSystemDirectory l_dir = (FileSystemDirectory) entry;
			// The count covers the whole subtree plus one for the directory itself; for example, a
			// folder holding three files gives 4.
			l_dbSize += l_dir.getNumberOfEntriesContained(Long.MAX_VALUE) + 1;
		} else {
			// There is only one entry in db for files
			l_dbSize = 1;
		}

		// These totals accumulate across every entry this instance is called for, so one instance
		// belongs to one traversal.
		m_totalIndexSize += l_indexSize;
		m_totalDbSize += l_dbSize;

		m_logger.logTableRow(Arrays.asList(l_path.toString(), String.valueOf(l_indexSize),
				String.valueOf(l_dbSize)));

		m_processedDocuments++;
		if (m_progressCounter != null
				&& m_progressCounter.loggingPercentageReached(m_processedDocuments)) {
			StringBuilder l_message = new StringBuilder("Processed ");
			l_message.append(m_progressCounter.getProcessedInPercent(m_processedDocuments));
			l_message.append("%.");
			m_logger.logToConsole(l_message.toString());
		}
	}

	@Override
	public BatchedFileSystemOperator.TraversalType getOperationTraversalType() {
		return BatchedFileSystemOperator.TraversalType.DOWN_ONLY;
	}

	public long getTotalIndexSize() {
		return m_totalIndexSize;
	}

	public long getTotalDBSize() {
		return m_totalDbSize;
	}

	private final LuceneDriver m_driver;
	private final ApirunTableLogger m_logger;
	private final ProgressCounter m_progressCounter;

	private long m_totalIndexSize = 0;
	private long m_totalDbSize = 0;

	private long m_processedDocuments = 0;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/NumberOfSubentriesOperation.java#1 $");
	}
}
