/*
 * Process-wide singleton that collects indexing figures: Lucene request, open, close, search and
 * add durations, index updater and content parser timings, and parser locking attempts. Each timed
 * event is wrapped in a new DurationStatistics or OccurenceStatistics and passed to its own
 * StatisticsGatherer. Each getter fills a new empty container of the same type from that gatherer
 * over a two-year window. Plain int counters and three maps keyed by index id hold per-index
 * unorphaner state. All methods that touch this state are synchronized on the instance, except the
 * stalled flag, which is an AtomicBoolean read and written without the lock.
 */
package com.bridelin.util.trackers;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.search.engine.IndexUnorphanerThread;
import com.bridelin.util.trackers.containers.StatisticsGatherer;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>Description: This class tracks information about Lucene indexes.</p>
 */
public class IndexingStatisticsTracker {
  ///////
  /////// Time length checked. 2*365*24*60*60*1000
  private static final long TRACKED_PERIOD = 63072000000L;

  ///////
  /////// Duration statistics for requests inserted into Lucene.
  private StatisticsGatherer m_indexingRequestsStatistics;

  ///////
  /////// Duration statistics for index openings.
  private StatisticsGatherer m_indexOpenStatistics;

  ///////
  /////// Duration statistics for index closings.
  private StatisticsGatherer m_indexCloseStatistics;

  ///////
  /////// Duration statistics for index searching.
  private StatisticsGatherer m_indexSearchStatistics;

  ///////
  /////// Duration statistics for index addition.
  private StatisticsGatherer m_indexAddStatistics;

  ///////
  /////// Statistics for index updater -
  /////// counts and durations for each round of updating one of the indexes.
  private StatisticsGatherer m_indexUpdaterStatistics;

  ///////
  /////// Counts and durations for content parsing on one of the threads.
  private StatisticsGatherer m_contentParserStatistics;

  ///////
  /////// Occurences for IndexParser request BLOB locking.
  private StatisticsGatherer m_parserRequestLockingConflicts;

  ///////
  /////// How many content parsing threads are currently running (waiting for work included).
  private int m_contentParserThreadCount = 0;

  ///////
  /////// How many documents were covered by unorphaner threads.
  private int m_unorphanedDocuments = 0;

  ///////
  /////// How many content parsing operations failed during parsing.
  private int m_contentParsingFailed = 0;

  ///////
  /////// How many content parsing operations failed during recording data back to a database.
  private int m_parsedIOFailed = 0;

  ///////
  /////// How many rollbacks were made in the indexer.
  private int m_rollbacks = 0;

  ///////
  /////// Total locking conflicts for the ContentParser locking consumed BLOB.
  private int m_lockingConflicts = 0;

  ////////
  //////// It is set to true when stalling of the ContentParser due to insufficient Lucene indexer resources is detected.
  private AtomicBoolean m_parsingStalled = new AtomicBoolean (false);
  
  /**
   * Holds the last status reported for each index id. trackUnorphanerStatus replaces the entry and
   * updatePresentIndexIds drops ids that are no longer present.
   */
  private Map<Integer, IndexUnorphanerThread.UnorphanerStatus> m_unorphanerStatuses =
      new HashMap<Integer, IndexUnorphanerThread.UnorphanerStatus>();

  /**
   * Holds the latest data object passed in for each index id. Each call to
   * trackUnorphanerCheckedDocument replaces the whole entry; it does not merge values.
   */
  private Map<Integer, UnorphanerStatisticsData> m_unorphanerData =
      new HashMap<Integer, UnorphanerStatisticsData>();

  /**
   * Entries are created on the first finish event for an index id, by either
   * trackUnorphanerFinishedAll or trackUnorphanerFinishedTime.
   */
  private Map<Integer, UnorphanerCycleData>  m_unorphanerFinishData =
      new HashMap<Integer, UnorphanerCycleData>();

  private static IndexingStatisticsTracker m_instance;

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //////// Instance control ///////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static synchronized IndexingStatisticsTracker getInstance() throws InternalException 
  {
    // Check and create run under the class lock, so concurrent first callers all get the same
    // instance.
    if (m_instance == null)
    {
      m_instance = new IndexingStatisticsTracker();
    }
    return m_instance;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //////// Tracking stage functions ///////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  public synchronized void trackIndexOpeningDuration(long p_duration) throws InternalException {
    // The DurationStatistics constructor counts only positive durations, so a zero or negative
    // value adds an empty container and does not change the count.
    DurationStatistics stats = new DurationStatistics(p_duration);
    m_indexOpenStatistics.updateStatistics(stats);
  }

  public synchronized void trackIndexClosingDuration(long p_duration) throws InternalException {
    DurationStatistics stats = new DurationStatistics(p_duration);
    m_indexCloseStatistics.updateStatistics(stats);
  }

  public synchronized void trackIndexSearchDuration(long p_duration) throws InternalException {
    DurationStatistics stats = new DurationStatistics(p_duration);
    m_indexSearchStatistics.updateStatistics(stats);
  }

  public synchronized void trackIndexAddDuration(long p_duration) throws InternalException {
    DurationStatistics stats = new DurationStatistics(p_duration);
    m_indexAddStatistics.updateStatistics(stats);
  }

  public synchronized void trackContentParserThreadCount(int p_count) {
    m_contentParserThreadCount = p_count;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //////// Status stage functions /////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  public synchronized DurationStatistics getIndexingRequestsStatistics() throws InternalException {
    // The output container is created empty here and filled by the gatherer for TRACKED_PERIOD.
    // The caller gets this new object, and the other duration getters follow the same pattern.
    DurationStatistics output = new DurationStatistics();
    m_indexingRequestsStatistics.getStatisticsForOutput(TRACKED_PERIOD, output);
    return output;
  }

  public synchronized DurationStatistics getIndexingOpenStatistics() throws InternalException {
    DurationStatistics output = new DurationStatistics();
    m_indexOpenStatistics.getStatisticsForOutput(TRACKED_PERIOD, output);
    return output;
  }

  public synchronized DurationStatistics getIndexingCloseStatistics() throws InternalException {
    DurationStatistics output = new DurationStatistics();
    m_indexCloseStatistics.getStatisticsForOutput(TRACKED_PERIOD, output);
    return output;
  }

  public synchronized DurationStatistics getIndexingSearchStatistics() throws InternalException {
    DurationStatistics output = new DurationStatistics();
    m_indexSearchStatistics.getStatisticsForOutput(TRACKED_PERIOD, output);
    return output;
  }

  public synchronized DurationStatistics getIndexingAddStatistics() throws InternalException {
    DurationStatistics output = new DurationStatistics();
    m_indexAddStatistics.getStatisticsForOutput(TRACKED_PERIOD, output);
    return output;
  }

  public synchronized int getOrphanedDocumentsCount() {
    // This is the running total from trackNewOrphanedDocument; it is never reset here.
    return m_unorphanedDocuments;
  }

  public synchronized int getNumberOfRunningContentParserThreads() {
    return m_contentParserThreadCount;
  }

  public synchronized double getOperationsPerSecondsForIndexUpdater() throws InternalException {
    DurationStatistics output = new DurationStatistics();
    m_indexUpdaterStatistics.getStatisticsForOutput(TRACKED_PERIOD, output);
    // The rounded average duration comes from every updater request counted over the tracked
    // period.
    long l_perRequest = output.getAverageDuration();
    // When nothing was recorded or the rounded average is 0, the guard returns 0.0 and avoids
    // dividing by zero.
    if (l_perRequest > 0) {
      // Both operands are long, so this division truncates before it is widened to double. An
      // average of 300 gives 3.0, and any average above 1000 gives 0.0.
      return (1000 / l_perRequest);
    } else {
      return 0.0;
    }
  }

  public synchronized long getIndexedRequestsCount() throws InternalException {
    DurationStatistics output = new DurationStatistics();
    m_indexUpdaterStatistics.getStatisticsForOutput(TRACKED_PERIOD, output);
    // Only updater requests with a positive duration were counted, because others produce empty
    // containers.
    return output.getOccurences();
  }

  public synchronized long getParsedRequestsCount() throws InternalException {
    DurationStatistics output = new DurationStatistics();
    m_contentParserStatistics.getStatisticsForOutput(TRACKED_PERIOD, output);
    return output.getOccurences();
  }

  public synchronized void updatePresentIndexIds(Set<Integer> p_indexIds)
  {
    // retainAll on a HashMap key set view removes the matching map entries. All three per-index
    // maps are pruned to the given ids, and an empty set clears them all.
    m_unorphanerData.keySet().retainAll(p_indexIds);
    m_unorphanerFinishData.keySet().retainAll(p_indexIds);
    m_unorphanerStatuses.keySet().retainAll(p_indexIds);
  }

  public synchronized Set<Integer> getUnorphanedIndexIds()
  {
    // This is the live key view of the map, not a snapshot. Later puts and prunes show up in it,
    // and removing from it removes map entries.
    return m_unorphanerData.keySet();
  }
  
  public synchronized UnorphanerStatisticsData getUnorphanerStatistics(int p_indexId)
  {
    // Returns null for an id that was never tracked or was pruned by updatePresentIndexIds.
    return m_unorphanerData.get(p_indexId);
  }

  public synchronized UnorphanerCycleData getUnorphanerCyclesStatistics(int p_indexId)
  {
    return m_unorphanerFinishData.get(p_indexId);
  }

  public synchronized IndexUnorphanerThread.UnorphanerStatus getUnorphanerStatus(int p_indexId)
  {
    return m_unorphanerStatuses.get(p_indexId);
  }

  public synchronized int getContentParserFailures() {
    return m_contentParsingFailed;
  }

  public synchronized int getContentWritingFailures() {
    return m_parsedIOFailed;
  }

  public synchronized int getLockingBlobConflicts() {
    return m_lockingConflicts;
  }

  public synchronized int getNumberOfIndexRollbacks() {
    return m_rollbacks;
  }

  public synchronized long getAverageNumberOfParserLockingConflicts() throws InternalException {
    OccurenceStatistics output = new OccurenceStatistics();
    m_parserRequestLockingConflicts.getStatisticsForOutput(TRACKED_PERIOD, output);
    // The container must be an OccurenceStatistics because that type seeded this gatherer in the
    // constructor.
    return output.getAverageOccurences();
  }

  /**
   * This method is not synchronized, so it does not wait for the tracker lock. The AtomicBoolean
   * makes the new value visible to isParsingStalled on other threads.
   */
  public void trackParsingStalled(boolean p_stalled) {
    m_parsingStalled.set(p_stalled);
  }

  public boolean isParsingStalled() {
    return m_parsingStalled.get();
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //////// Tracking only public functions /////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  public synchronized void trackRequestInsertedIntoLucene(long p_startTime, long p_endTime) throws InternalException {
    // The duration is end minus start. If the end is not after the start, the value is not
    // counted.
    DurationStatistics stats = new DurationStatistics(p_endTime - p_startTime);
    m_indexingRequestsStatistics.updateStatistics(stats);
  }

  public synchronized void trackRequestProcessedInUpdater(long p_startTime, long p_endTime) throws InternalException {
    DurationStatistics stats = new DurationStatistics(p_endTime - p_startTime);
    m_indexUpdaterStatistics.updateStatistics(stats);
  }

  public synchronized void trackRequestProcessedInParser(long p_startTime, long p_endTime) throws InternalException {
    DurationStatistics stats = new DurationStatistics(p_endTime - p_startTime);
    m_contentParserStatistics.updateStatistics(stats);
  }

  public synchronized void trackNewOrphanedDocument() {
    m_unorphanedDocuments++;
  }
  
  /**
   * Tracks an event that one unorphaner finished all unorphaning activities, time not set yet.
   */
  public synchronized void trackUnorphanerFinishedAll(int p_indexId)
  {
    UnorphanerCycleData l_data = m_unorphanerFinishData.get(p_indexId);
    // trackUnorphanerFinishedTime repeats this lazy creation, so either finish event can come
    // first for a new index id.
    if (l_data == null)
    {
      l_data = new UnorphanerCycleData();
      m_unorphanerFinishData.put(p_indexId, l_data);
    }
    l_data.trackCycleFinished();
  }
  
  /**
   * Tracks an event that one unorphaner finished 
   * all unorphaning activities at a certain time.
   */
  public synchronized void trackUnorphanerFinishedTime(int p_indexId, Timestamp p_finishedTime)
  {
    UnorphanerCycleData l_data = m_unorphanerFinishData.get(p_indexId);
    if (l_data == null)
    {
      l_data = new UnorphanerCycleData();
      m_unorphanerFinishData.put(p_indexId, l_data);
    }
    l_data.trackCycleFinishedTime(p_finishedTime);
  }
  
  /**
   * Tracks some of the 'runtime data' for unorphaner thread.
   */
  public synchronized void trackUnorphanerCheckedDocument(int p_indexId, UnorphanerStatisticsData p_data)
  {
    // The passed object itself is stored, replacing any earlier one for this index id.
    m_unorphanerData.put(p_indexId, p_data);
  }
  
  /**
   * Tracks overall unorphaner status.
   */
  public synchronized void trackUnorphanerStatus(int p_indexId, IndexUnorphanerThread.UnorphanerStatus p_status)
  {
    m_unorphanerStatuses.put(p_indexId, p_status);
  }

  public synchronized void trackNewContentParsingError() {
    m_contentParsingFailed++;
  }

  public synchronized void trackNewContentIOError() {
    m_parsedIOFailed++;
  }

  public synchronized void trackNewLockingBlobConflict() {
    m_lockingConflicts++;
  }

  public synchronized void trackRequestLockingAttempts(int p_attempts) throws InternalException {
    // Each call adds one container holding the number of attempts made for a single request. The
    // average getter later reads these over the tracked period.
    OccurenceStatistics stats = new OccurenceStatistics(p_attempts);
    m_parserRequestLockingConflicts.updateStatistics(stats);
  }

  public synchronized void trackIndexRollback() {
    m_rollbacks++;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////
  //////// Private helper functions ///////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  private IndexingStatisticsTracker() throws InternalException {
    // Every gatherer is seeded with an empty container of the type its tracking and getter methods
    // use, and all of them cover TRACKED_PERIOD.
    super();
    m_indexingRequestsStatistics = new StatisticsGatherer(new DurationStatistics(), 1, TRACKED_PERIOD);
    m_indexOpenStatistics = new StatisticsGatherer(new DurationStatistics(), 1, TRACKED_PERIOD);
    m_indexCloseStatistics = new StatisticsGatherer(new DurationStatistics(), 1, TRACKED_PERIOD);
    m_indexSearchStatistics = new StatisticsGatherer(new DurationStatistics(), 1, TRACKED_PERIOD);
    m_indexAddStatistics = new StatisticsGatherer(new DurationStatistics(), 1, TRACKED_PERIOD);
    m_indexUpdaterStatistics = new StatisticsGatherer(new DurationStatistics(), 1, TRACKED_PERIOD);
    m_contentParserStatistics = new StatisticsGatherer(new DurationStatistics(), 1, TRACKED_PERIOD);
    // Only this gatherer uses OccurenceStatistics. The others hold DurationStatistics, so their
    // getters must pass DurationStatistics containers.
    m_parserRequestLockingConflicts = new StatisticsGatherer(new OccurenceStatistics(), 1, TRACKED_PERIOD);
  }

  // initialize class version cache
  static {
    // Runs once when the class is initialized and registers this class's version string with
    // ClassVersionCache.
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/IndexingStatisticsTracker.java#10 $");
  }
}
