package com.bridelin.storageServer.search.content.index;

import com.bridelin.common.api.ClassVersionCache;

/**
 * This class calculates the frequency of reporting about processed entries.
 */
public class ProgressCounter {

	/**
	 * The reporting step is the smaller of the given interval and 5% of the expected entries,
	 * never below 1. Example: 1000 entries and interval 40000 give a step of 50; 10 entries give 0
	 * by integer division, raised to 1.
	 */
	public ProgressCounter(final long p_entriesToProcess, final long p_progressReportInterval) {
		m_entriesToProcess = p_entriesToProcess;

		// Only -1 or lower disables logging; zero counts as enabled.
		m_enableLogging = p_progressReportInterval > FILE_REPORT_DISABLED;

		long l_minProgress = Math.max(p_entriesToProcess, 1);
		long l_minEntries = Math.max((l_minProgress * ENTRY_PERCENT_REPORT_INTERVAL) / 100, 1);
		// A zero or negative interval still gives a step of at least 1, so the modulo check below
		// never divides by zero.
		m_logProgressEvery = Math.max(Math.min(p_progressReportInterval, l_minEntries), 1);
	}

	public boolean isLoggingEnabled() {
		return m_enableLogging;
	}

	/**
	 * @return boolean true if we need to report progress
	 */
	public boolean loggingPercentageReached(final long p_processedDocuments) {
		return ((p_processedDocuments % m_logProgressEvery) == 0);
	}

	/*
	 * In some situations we report more than 100% done. This returns the
	 * uncapped value of the real percentage.
	 */
	public int getProcessedInPercent(final long p_processedDocuments) {
		// With no expected total, progress is reported as complete instead of dividing by zero.
		if (m_entriesToProcess <= 0) {
			return 100;
		} else {
			return Math.round(((float) p_processedDocuments / (float) m_entriesToProcess) * 100);
		}
	}

	/*
	 * We report negative values, if we processed more entries than expected.
	 */
	public long getEntriesToProcess(final long p_processedDocuments) {
		if (m_entriesToProcess <= 0) {
			return 0;
		} else {
			return m_entriesToProcess - p_processedDocuments;
		}
	}

	public static final long FILE_REPORT_DISABLED = -1;
	public static final long DEFAULT_ENTRY_COUNT_REPORT_INTERVAL = 40000;

	private final long m_entriesToProcess;
	private final long m_logProgressEvery;
	private final boolean m_enableLogging;

	private final static int ENTRY_PERCENT_REPORT_INTERVAL = 5;

	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/index/ProgressCounter.java#2 $");
	}
}
