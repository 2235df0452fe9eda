/*
 * Builds a localized plain-text indexing status report for the storage server's admin pages from
 * live queue counts, index mount checks, the parsed-content directory and the
 * IndexingStatisticsTracker counters. A lazily created singleton holds the only state: parse and
 * index queue counts per document store, a pending remove count and a timestamp, all captured by
 * resetStartupQueueSizes so that later reports can show those figures beside the current backlogs.
 * getStatistics is the entry point. It takes the instance and calls the private getters in a fixed
 * order, and each getter passes the work to a tracker, manager or configuration singleton. Queue
 * lookups open an admin context for each call and roll it back before returning.
 */
package com.bridelin.storageServer.admin;

import com.bridelin.common.InternalException;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.admin.api.TaskDisplayUtil;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;
import com.bridelin.storageServer.api.search.content.IndexAdminManager;
import com.bridelin.storageServer.api.search.content.SliceSet;
import com.bridelin.storageServer.search.content.ContentParserUtil;
import com.bridelin.storageServer.search.content.SearchConfiguration;
import com.bridelin.storageServer.search.content.index.IndexingThread;
import com.bridelin.storageServer.search.engine.IndexUnorphanerThread;
import com.bridelin.storageServer.search.engine.IndexingRequestManager;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.trackers.IndexingStatisticsTracker;
import com.bridelin.util.trackers.TrackerUtils;
import com.bridelin.util.trackers.UnorphanerCycleData;
import com.bridelin.util.trackers.UnorphanerStatisticsData;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * @internal
 */
public class IndexingStatistics
{

	/**
	 * Static singleton method
	 */
	public static synchronized IndexingStatistics getInstance() {
		// The instance is created lazily while the class lock is held, so concurrent first callers
		// all get one object. The startup figures written by resetStartupQueueSizes and read by
		// getStatistics therefore live on the same instance.
		if (m_instance == null) {
			m_instance = new IndexingStatistics();
		}
		return m_instance;
	}

	/**
	 * Takes a snapshot of the current backlogs as the startup baseline. putAll merges into the
	 * existing maps: a second call overwrites counts for stores it sees again but keeps entries
	 * for stores no longer returned, while the remove count and timestamp are simply replaced.
	 * Each lookup opens its own admin context. An exception from a later lookup leaves the fields
	 * set by earlier steps already updated.
	 */
	public void resetStartupQueueSizes() throws BridelinException  {
		m_parseQueueOnStartup.putAll(getNumberOfPendingFilesToParse());
		m_indexQueueOnStartup.putAll(getNumberOfPendingFilesToIndex());
		m_removeQueueOnStartup = getNumberOfPendingRemoveRequests();
		// The timestamp is taken after all three counts are read, so it marks the end of the
		// snapshot rather than its start.
		m_serverStartupTime = new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Builds the whole indexing report as one localized text block, one line per figure, separated
	 * by the platform line separator. Any BridelinException from the queue or tracker lookups aborts
	 * the whole report; nothing is partially returned.
	 */
	public static String getStatistics(String p_languageCode) throws BridelinException {
		StringBuilder l_result = new StringBuilder();

		// The instance is only read here. If resetStartupQueueSizes has never run, the startup
		// sections list no document stores, show a remove count of 0 and use a startup time that
		// was never set.
		IndexingStatistics l_stats = IndexingStatistics.getInstance();

		MessageBundle l_adminMsgBundle = MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Admin", p_languageCode);
		// The header identifies the server by IP address, internal admin port, run id and the
		// current time, formatted through the Admin bundle in the requested language.
		String l_serverIndentificator = l_adminMsgBundle.getFormattedString("XM_MESSAGE_PRODUCED_BY_SERVER", new Object[] {TaskDisplayUtil.getServerStatusIdentification(ParameterMaster.getServerIPAddress(), ParameterMaster.getServerInternalAdminPort(), ParameterMaster.getServerRunId(), new Timestamp(System.currentTimeMillis()))});
		l_result.append(l_serverIndentificator);
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);

		boolean l_indexAccess = SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.INDEXING);
		boolean l_parseAccess = SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.PARSING);
		boolean l_searchAccess = SearchConfiguration.getInstance().isIndexProperlyMounted(SearchConfiguration.IndexCheckType.SEARCHING);

		// Only one subsystem is named even when several checks fail: searching is tested first,
		// then indexing, then parsing. Example: if indexing and searching are both unmounted, only
		// the search error text is placed inside the inaccessible-index message.
		if (!l_indexAccess || !l_parseAccess || !l_searchAccess) {
			String l_subsystemFailure = "";
			if (!l_searchAccess) {
				l_subsystemFailure = InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_SEARCH_SUBSYSTEM_ERROR");
			} else if (!l_indexAccess) {
				l_subsystemFailure = InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEX_SUBSYSTEM_ERROR");
			} else if (!l_parseAccess) {
				l_subsystemFailure = InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_PARSE_SUBSYSTEM_ERROR");
			}

			l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_ERROR_INDEX_INACCESSIBLE", new String[]{l_subsystemFailure}));
		}

		// These separators are written whether or not the error line was added, so a server whose
		// checks all pass shows an empty gap after the header.
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_QUEUE_SIZE", new String[] {Integer.toString(l_stats.getIndexingQueueSize())}));

		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);
		//lets get the correct path to the parsed files location
		String l_parsedDirPath = "";

		// A blank location leaves the printed path empty instead of resolving to anything. A
		// relative location such as parsed is made absolute against the JVM working directory by
		// getAbsolutePath.
		if (StringUtils.isNotBlank(l_stats.getParsedFilesLocation())) {
			Path l_parsedPath = FileSystems.getDefault().getPath(l_stats.getParsedFilesLocation(), "");
			File l_parsedDir = l_parsedPath.toFile();
			l_parsedDirPath = l_parsedDir.getAbsolutePath();
		}

		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_PARSED_CONTENT_DIRECTORY", new String[] {l_parsedDirPath }));
		l_result.append(LINE_SEPARATOR);
		// A missing location and an unreadable directory both print as 0 bytes, because
		// getParsedFilesLocationSize turns both cases into 0.
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_PARSED_CONTENT_DIRECTORY_SIZE", new String[] {ServletUtil.getPrintableNumberBytes(l_stats.getParsedFilesLocationSize(), l_adminMsgBundle )}));

		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNPARSED_FILES"));
		l_result.append(LINE_SEPARATOR);
		// The keys come from a TreeMap, so document stores are listed in ascending name order.
		// This call runs a fresh query and does not touch the startup snapshot.
		Map<String, Integer> l_pendingToParse = l_stats.getNumberOfPendingFilesToParse();
		for (String l_ds : l_pendingToParse.keySet()) {
			l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNPARSED_FILES_FOR_DOCSTORE", new String[] {l_ds, String.valueOf(l_pendingToParse.get(l_ds))}));
			l_result.append(LINE_SEPARATOR);
		}
		l_result.append(LINE_SEPARATOR);

		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNINDEXED_FILES"));
		l_result.append(LINE_SEPARATOR);
		Map<String, Integer> l_pendingToIndex = l_stats.getNumberOfPendingFilesToIndex();
		for (String l_ds : l_pendingToIndex.keySet()) {
			l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNINDEXED_FILES_FOR_DOCSTORE", new String[] {l_ds, String.valueOf(l_pendingToIndex.get(l_ds))}));
			l_result.append(LINE_SEPARATOR);
		}
		l_result.append(LINE_SEPARATOR);

		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_TO_REMOVE_ENTRIES"));
		l_result.append(LINE_SEPARATOR);
		// This is the live remove backlog. The startup figure further down uses the same message
		// key but reads the stored field instead.
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_TO_REMOVE_COUNT", new String[] {String.valueOf(l_stats.getNumberOfPendingRemoveRequests())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);
		// The startup time is formatted with the default Admin bundle, not with a bundle chosen by
		// p_languageCode as the server header is.
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_SERVER_STARTUP_TIME", new String[] {TaskDisplayUtil.printTimestamp(IndexingStatistics.getInstance().getServerStartupTime(), MessageBundleFactory.getDefaultMessageBundle(AdminUtil.getAdminMessageBundleName()))}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_STARTUP_UNPARSED_FILES"));
		l_result.append(LINE_SEPARATOR);
		// Returns the stored field map itself, so this loop iterates the snapshot object directly
		// and not a copy of it.
		Map<String, Integer> l_pendingStartupToParse = IndexingStatistics.getInstance().getStartupParseQueue();
		for (String l_ds : l_pendingStartupToParse.keySet()) {
			l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNPARSED_FILES_FOR_DOCSTORE", new String[] {l_ds, String.valueOf(l_pendingStartupToParse.get(l_ds))}));
			l_result.append(LINE_SEPARATOR);
		}
		l_result.append(LINE_SEPARATOR);

		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_STARTUP_UNINDEXED_FILES"));
		l_result.append(LINE_SEPARATOR);
		Map<String, Integer> l_pendingStartupToIndex = IndexingStatistics.getInstance().getStartupIndexQueue();
		for (String l_ds : l_pendingStartupToIndex.keySet()) {
			l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNINDEXED_FILES_FOR_DOCSTORE", new String[] {l_ds, String.valueOf(l_pendingStartupToIndex.get(l_ds))}));
			l_result.append(LINE_SEPARATOR);
		}
		l_result.append(LINE_SEPARATOR);

		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_STARTUP_TO_REMOVE_ENTRIES"));
		l_result.append(LINE_SEPARATOR);
		// getRemoveRequestCount returns the startup snapshot field, not the live count printed
		// above under the same message key.
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_TO_REMOVE_COUNT", new String[] {String.valueOf(IndexingStatistics.getInstance().getRemoveRequestCount())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);


		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_TURNAROUND"));
		l_result.append(LINE_SEPARATOR);
		// The averages are printed as the tracker returns them. The maxima first pass through
		// TrackerUtils.getMinimumCapped with 0L in their getters.
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_TURNAROUND_AVG", new String[]{StringUtil.formatRuntime(l_stats.getAverageIndexingTime())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_TURNAROUND_MAX", new String[]{StringUtil.formatRuntime(l_stats.getMaximumIndexingTime())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEX_UPDATER_THROUGHPUT", new String[]{StringUtil.formatDouble(l_stats.getOperationsPerSecondsForIndexUpdater())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);

		// Add indexed and parsed requests counts
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_REQUESTS_COUNT", new String[]{String.valueOf(l_stats.getNumberOfIndexingRequests())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_PARSING_REQUESTS_COUNT", new String[]{String.valueOf(l_stats.getNumberOfParsingRequests())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);

		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_PARSER_THREADS", new String[]{String.valueOf(l_stats.getNumberOfRunningContentParserThreads())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);

		// The open, close, search and add timings use the two-argument formatRuntime with 3, while
		// the turnaround figures above use the one-argument form.
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_OPENING_AVG", new String[]{StringUtil.formatRuntime(l_stats.getAverageIndexOpenTime(), 3)}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_CLOSING_AVG", new String[]{StringUtil.formatRuntime(l_stats.getAverageIndexCloseTime(), 3)}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_OPENING_COUNT", new String[]{String.valueOf(l_stats.getTotalIndexOpensCount())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_ROLLBACK_COUNT", new String[]{String.valueOf(l_stats.getNumberOfIndexRollbacks())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);

		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_SEARCH_AVG", new String[]{StringUtil.formatRuntime(l_stats.getAverageIndexSearchDuration(), 3)}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_SEARCH_MAX", new String[]{StringUtil.formatRuntime(l_stats.getMaximumIndexSearchDuration(), 3)}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_SEARCH_COUNT", new String[]{String.valueOf(l_stats.getTotalIndexSearchCount())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);

		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_ADD_AVG", new String[]{StringUtil.formatRuntime(l_stats.getAverageIndexAddDuration(), 3)}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXING_ADD_MAX", new String[]{StringUtil.formatRuntime(l_stats.getMaximumIndexAddDuration(), 3)}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);

		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_CONTENT_PARSING_FAILED", new String[]{String.valueOf(l_stats.getContentWritingFailures())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_BLOB_LOCKING_FAILED", new String[]{String.valueOf(l_stats.getLockingBlobConflicts())}));
		l_result.append(LINE_SEPARATOR);


		// Every index known to the index admin manager gets a section, including indexes that this
		// server group does not manage. The group's managed set decides which sections get
		// details.
		Set<Integer> l_indexIds = new TreeSet<Integer>(l_stats.getAllIndexIds());
		ServerGroup l_currentGroup = ServerGroup.getCurrentServerGroup();
		Set<Integer> l_managedIndexes = l_currentGroup.getManagedIndexesIds();

		//unorphaner statistics for every index, in ascending id order
		for (int l_indexId : l_indexIds) {
			//header
			l_result.append(LINE_SEPARATOR);
			l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_STATS", new String[]{String.valueOf(l_indexId)}));
			l_result.append(LINE_SEPARATOR);

			// Only indexes in the current server group's managed set get status, progress and
			// cycle lines. Every other index gets the single not-managed line after its header.
			if (l_managedIndexes.contains(l_indexId)) {
				//status line
				IndexUnorphanerThread.UnorphanerStatus l_status = l_stats.getUnorphanerStatus(l_indexId);
				// A null status skips the status line entirely instead of showing the
				// not-available text that getUnorphanerStatusCode would give.
				if (l_status != null) {
					l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_STATUS", new String[]{l_stats.getUnorphanerStatusCode(l_stats.getUnorphanerStatus(l_indexId), p_languageCode)}));
					l_result.append(LINE_SEPARATOR);
				}

				UnorphanerStatisticsData l_data = l_stats.getUnorphanerStatistics(l_indexId);

				//progress line
				if (l_data != null) {
					// Prints the last unorphaned document number against the document count of the
					// index, for example arguments 1200 and 5000.
					l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_PROGRESS", new String[]{String.valueOf(l_data.getLastUnorphanedDocumentNumber()), String.valueOf(l_data.getDocumentsInIndex())}));
					l_result.append(LINE_SEPARATOR);

					//last file line
					if (StringUtils.isNotBlank(l_data.getLastUnorphanedVirtualServerName())) {
						// The last-checked line appears only when a virtual server name was
						// recorded. The path is escaped by makeHtmlSafe before insertion, while
						// the server name is inserted as it is.
						l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_LAST_CHECKED", new String[]{ServletUtil.makeHtmlSafe(l_data.getLastUnorphanedFullPath()), String.valueOf(l_data.getLastUnorphanedVirtualServerName())}));
						l_result.append(LINE_SEPARATOR);
					}
				} else {
					// A managed index with no tracker data yet prints a not-available line in
					// place of the progress figures.
					l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_DATA_NOT_AVAILABLE"));
					l_result.append(LINE_SEPARATOR);
				}

				//check if cycle statistics are available
				UnorphanerCycleData l_cycleData = l_stats.getUnorphanerCyclesStatistics(l_indexId);
				// Cycle data is fetched separately from the progress data above, so an index can
				// show progress but no cycle data, or the reverse.
				if (l_cycleData != null) {
					//total cycles count
					l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_CHECKS_COUNT", new String[]{String.valueOf(l_cycleData.getCyclesCount())}));
					l_result.append(LINE_SEPARATOR);

					//cycle finished line
					Timestamp l_zeroTime = new Timestamp(0);
					Timestamp l_cycleFinished = l_cycleData.getCycleFinishedTime();
					// A null time and the epoch value Timestamp(0) both suppress the finished
					// line. Example: three cycles counted with a finished time of 0 prints only
					// the count line.
					if (l_cycleFinished != null && !l_zeroTime.equals(l_cycleFinished)) {
						l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_CHECK_FINISHED", new String[]{TaskDisplayUtil.printTimestamp(l_cycleFinished, MessageBundleFactory.getDefaultMessageBundle(AdminUtil.getAdminMessageBundleName()))}));
						l_result.append(LINE_SEPARATOR);
					}
				} else {
					l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_CYCLE_NOT_AVAILABLE"));
					l_result.append(LINE_SEPARATOR);
				}
			} else { // not local index
				l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_NOT_MANAGED"));
				l_result.append(LINE_SEPARATOR);
			}
		}
		// The orphaned-document total is a single tracker figure printed once after all per-index
		// sections. It is not summed here from the sections.
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_FOUND", new String[]{String.valueOf(l_stats.getOrphanedDocumentCount())}));
		l_result.append(LINE_SEPARATOR);
		l_result.append(LINE_SEPARATOR);

		// The closing hint is appended without a trailing separator, so the report does not end
		// with a line break.
		l_result.append(InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_INDEXSTATS_HINT"));
		return l_result.toString();
	}

	//Define private members
	private IndexingStatistics()
	{
		// private constructor to prohibit instances of this object
	}

	/**
	 * Calls the IndexingThread singleton on every request; this class caches nothing.
	 */
	private int getIndexingQueueSize() {
		return IndexingThread.getInstance().getIndexingQueueSize();
	}

	/**
	 * Pending parse and index counts share getNumberOfPendingFiles and differ only in the
	 * ProcessingMode they pass.
	 */
	private Map<String, Integer> getNumberOfPendingFilesToParse() throws BridelinException {
		return getNumberOfPendingFiles(IndexingRequestManager.ProcessingMode.PARSING);
	}

	private Map<String, Integer> getNumberOfPendingFilesToIndex() throws BridelinException {
		return getNumberOfPendingFiles(IndexingRequestManager.ProcessingMode.INDEXING);
	}

	/**
	 * Turns a null or blank configuration value into an empty string, so callers only need to test
	 * isNotBlank and never receive null.
	 */
	private String getParsedFilesLocation() {
		String l_location = SearchConfiguration.getInstance().getParsedFilesLocation();
		if (StringUtils.isBlank(l_location)) {
			return "";
		} else {
			return l_location;
		}
	}

	/**
	 * Reads the configured location once for the check and again for the path. An IOException from
	 * ContentParserUtil.getPathSize is caught and reported as 0, so it does not abort the report.
	 * A blank location also gives 0 without touching the filesystem.
	 */
	private long getParsedFilesLocationSize() {
		long l_size = 0;
		if (StringUtils.isNotBlank(getParsedFilesLocation())) {
			try {
				Path l_parsedDirectory = FileSystems.getDefault().getPath(getParsedFilesLocation(), "");
				l_size = ContentParserUtil.getPathSize(l_parsedDirectory, true);
			} catch (IOException l_ex) {
				l_size = 0;
			}
		}

		return l_size;
	}

	/**
	 * Every tracker getter calls IndexingStatisticsTracker.getInstance() afresh and this class
	 * keeps no copy, so two lines of one report may reflect slightly different moments.
	 */
	private long getAverageIndexingTime() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getIndexingRequestsStatistics().getAverageDuration();
	}

	private long getMaximumIndexingTime() throws InternalException {
		// The tracker maximum goes through TrackerUtils.getMinimumCapped with 0L before it is
		// returned. The search and add maxima below do the same, while the averages are returned
		// unchanged.
		return TrackerUtils.getMinimumCapped(IndexingStatisticsTracker.getInstance().getIndexingRequestsStatistics().getMaximumDuration(), 0L);
	}

	private long getNumberOfIndexingRequests() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getIndexedRequestsCount();
	}

	private long getNumberOfParsingRequests() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getParsedRequestsCount();
	}

	private long getAverageIndexOpenTime() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getIndexingOpenStatistics().getAverageDuration();
	}

	private long getAverageIndexCloseTime() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getIndexingCloseStatistics().getAverageDuration();
	}

	private long getTotalIndexOpensCount() throws InternalException {
		// The open and search counts use getOccurences on the same statistics objects whose
		// averages are reported.
		return IndexingStatisticsTracker.getInstance().getIndexingOpenStatistics().getOccurences();
	}

	private long getTotalIndexSearchCount() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getIndexingSearchStatistics().getOccurences();
	}

	private long getAverageIndexSearchDuration() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getIndexingSearchStatistics().getAverageDuration();
	}

	private long getMaximumIndexSearchDuration() throws InternalException {
		return TrackerUtils.getMinimumCapped(IndexingStatisticsTracker.getInstance().getIndexingSearchStatistics().getMaximumDuration(), 0L);
	}

	private long getAverageIndexAddDuration() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getIndexingAddStatistics().getAverageDuration();
	}

	private long getMaximumIndexAddDuration() throws InternalException {
		return TrackerUtils.getMinimumCapped(IndexingStatisticsTracker.getInstance().getIndexingAddStatistics().getMaximumDuration(), 0L);
	}

	private int getOrphanedDocumentCount() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getOrphanedDocumentsCount();
	}

	private int getNumberOfRunningContentParserThreads() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getNumberOfRunningContentParserThreads();
	}

	private double getOperationsPerSecondsForIndexUpdater() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getOperationsPerSecondsForIndexUpdater();
	}

	public synchronized Set<Integer> getUnorphanedIndexIds() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getUnorphanedIndexIds();
	}

	private UnorphanerStatisticsData getUnorphanerStatistics(int p_indexId) throws InternalException {
		return IndexingStatisticsTracker.getInstance().getUnorphanerStatistics(p_indexId);
	}

	private UnorphanerCycleData getUnorphanerCyclesStatistics(int p_indexId) throws InternalException {
		return IndexingStatisticsTracker.getInstance().getUnorphanerCyclesStatistics(p_indexId);
	}

	private int getContentWritingFailures() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getContentWritingFailures();
	}

	private int getLockingBlobConflicts() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getLockingBlobConflicts();
	}

	private int getNumberOfIndexRollbacks() throws InternalException {
		return IndexingStatisticsTracker.getInstance().getNumberOfIndexRollbacks();
	}

	/**
	 * Builds a TreeMap keyed by document store name, so the output is alphabetical. Each store is
	 * found by name, and its pending count is requested with Integer.MAX_VALUE as the second
	 * argument. A BridelinException from listing, lookup or counting propagates, and the partial
	 * map is dropped.
	 */
	private Map<String, Integer> getNumberOfPendingFiles(IndexingRequestManager.ProcessingMode p_mode) throws BridelinException {
		Map<String, Integer> l_pending = new TreeMap<String, Integer>();

		Context l_adminContext = null;
		try {
			l_adminContext = AdminUtil.getContextForAdmin("getNumberOfPendingFiles");
			for (String l_ds : DocumentStore.getAllDocumentStoreNames(l_adminContext)) {
				DocumentStore l_documentStore = DocumentStore.findDocumentStore(l_ds, l_adminContext);
				l_pending.put(l_ds, IndexingRequestManager.getInstance().getPendingRequestCount(l_documentStore, Integer.MAX_VALUE, p_mode, l_adminContext));
			}
		} finally {
			// The context stays null if getContextForAdmin throws, hence the check. Because
			// rollbackContext sits in finally, it runs whether the loop finishes or throws.
			if (l_adminContext != null) {
				l_adminContext.rollbackContext();
				l_adminContext = null;
			}
		}

		return l_pending;
	}

	/**
	 * Uses the same context pattern as getNumberOfPendingFiles but asks for one count with no
	 * document store argument. Any exception propagates instead of returning the initial 0.
	 */
	private long getNumberOfPendingRemoveRequests() throws BridelinException {
		long l_pending = 0;

		Context l_adminContext = null;
		try {
			l_adminContext = AdminUtil.getContextForAdmin("getNumberOfPendingRemoveRequests");
			l_pending = IndexingRequestManager.getInstance().getRemoveRequestCount(l_adminContext);
		} finally {
			if (l_adminContext != null) {
				l_adminContext.rollbackContext();
				l_adminContext = null;
			}
		}

		return l_pending;
	}

	/**
	 * Can return null; getStatistics then leaves out the status line.
	 */
	private IndexUnorphanerThread.UnorphanerStatus getUnorphanerStatus(int p_indexId) throws BridelinException {
		return IndexingStatisticsTracker.getInstance().getUnorphanerStatus(p_indexId);
	}

	/**
	 * Calling equals on each constant means a null state falls through to the not-available text
	 * instead of throwing. Example: SLEEPING gives XM_MESSAGE_UNORPH_STATUS_SLEEPING translated
	 * into p_languageCode. Any state outside the five tested also gives the not-available text.
	 */
	private String getUnorphanerStatusCode(IndexUnorphanerThread.UnorphanerStatus p_state, String p_languageCode) {
		if (IndexUnorphanerThread.UnorphanerStatus.CYCLED.equals(p_state)) {
			return InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_STATUS_CYCLED");
		} else if (IndexUnorphanerThread.UnorphanerStatus.INDEX_BUSY.equals(p_state)) {
			return InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_STATUS_INDEX_BUSY");
		} else if (IndexUnorphanerThread.UnorphanerStatus.RUNNING.equals(p_state)) {
			return InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_STATUS_RUN");
		} else if (IndexUnorphanerThread.UnorphanerStatus.SERVER_DELAYED.equals(p_state)) {
			return InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_STATUS_DELAYED");
		} else if (IndexUnorphanerThread.UnorphanerStatus.SLEEPING.equals(p_state)) {
			return InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_STATUS_SLEEPING");
		} else {
			return InternalAdminUtil.translateAdminString(p_languageCode, "XM_MESSAGE_UNORPH_STATUS_NA");
		}
	}

	/**
	 * Returns the field map itself, not a copy. The instance lock is held only while the reference
	 * is read, not while the caller iterates the map.
	 */
	private synchronized Map<String, Integer> getStartupParseQueue() {
		return m_parseQueueOnStartup;
	}

	private synchronized Map<String, Integer> getStartupIndexQueue() {
		return m_indexQueueOnStartup;
	}

	/**
	 * Stays 0 until resetStartupQueueSizes stores a count.
	 */
	private synchronized long getRemoveRequestCount() {
		return m_removeQueueOnStartup;
	}

	/**
	 * Stays null until resetStartupQueueSizes runs.
	 */
	private Timestamp getServerStartupTime() {
		return m_serverStartupTime;
	}

	/**
	 * Returns the ids of all slices known to the index admin manager. getStatistics copies this
	 * set into a TreeSet before using it.
	 */
	private Set<Integer> getAllIndexIds() throws BridelinException {
		IndexAdminManager l_manager = ContentSearchFactory.getIndexAdminManager();
		SliceSet l_allIndexes = l_manager.getIndexes();
		return l_allIndexes.getAllSlicesIds();
	}

	/**
	 * These fields are startup snapshots, filled through putAll by resetStartupQueueSizes and read
	 * through the synchronized getters. The TreeMap keeps document store names sorted for display.
	 */
	private Map<String, Integer> m_parseQueueOnStartup = new TreeMap<String, Integer>();
	private Map<String, Integer> m_indexQueueOnStartup = new TreeMap<String, Integer>();
	private long m_removeQueueOnStartup = 0;
	private Timestamp m_serverStartupTime;

	//References to Singletons
	private static IndexingStatistics   m_instance;

	/**
	 * Read once when the class loads, for example \n on Unix-like systems and \r\n on Windows;
	 * every line break in the report uses it.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/** Static block for class version caching */
	static
	{
		ClassVersionCache.addClass ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/IndexingStatistics.java#17 $");
	}
}
