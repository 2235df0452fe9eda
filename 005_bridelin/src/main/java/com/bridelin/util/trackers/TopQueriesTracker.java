package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.RuntimeProperties;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * A simple tracker that selects and holds the Top queries of a short (1 hr by default) and a long (24 hrs by default) period.
 * Keeps only a small sorted list per period, so insertions stay cheap.
 *
 * It CAN BE extended to specific tracker-specific events/tracking areas.
 */
public abstract class TopQueriesTracker
{
  /**
   * The max number of Top queries to store. Queries with smaller duration are not added automatically.
   */
    public static int getMaxNumberOfTopQueriesToHold ()
    {
        // Re-read on every call, so lowering the property trims lists only on their next insertion
        // past the limit.
        return RuntimeProperties.getInstance().getIntegerValue("TopQueriesTracker.MaxNumberOfTopQueriesToHold",
                                                               MAX_NUMBER_OF_TOP_QUERIES_TO_HOLD_DEFAULT);
    }

    /**
     * Short tracking period duration in ms. All queries older than this are removed.
     */
    public long getShortTrackingPeriodDuration ()
    {
        return m_shortTrackingPeriodDuration;
    }

    /**
     * This is somewhat costly. Use for presentation purposes only.
     *
     * @return  get formatted short tracking period duration
     */
    public String getFormattedShortTrackingPeriodDuration ()
    {
        // Pattern has no day field, so a short period over 24 hours shows the total in hours, e.g.
        // 25h as "25 hours".
        return DurationFormatUtils.formatDuration(getShortTrackingPeriodDuration(), "HH 'hours', mm 'mins,' ss 'seconds,' SSS 'milliseconds'");
    }

    /**
     * Long tracking period duration in ms. All queries older than this are removed. Must be > getShortTrackingPeriodDuration
     */
    public long getLongTrackingPeriodDuration ()
    {
        return m_longTrackingPeriodDuration;
    }

    /**
     * This is somewhat costly. Use for presentation purposes only.
     *
     * @return get formatted long tracking period duration
     */
    public String getFormattedLongTrackingPeriodDuration ()
    {
        return DurationFormatUtils.formatDuration(getLongTrackingPeriodDuration(), "dd 'days,' HH 'hours', mm 'mins,' ss 'seconds,'" +
                                                                                                            " SSS 'milliseconds'");
    }

    /**
     * Based on that information "Top" queries are defined within short and long tracking period durations.
     *
     * @param p_query -  query to track
     * @param p_parameters - query parameters. May be empty but not null
     * @param p_duration  - duration of query execution
     */
    public synchronized void addQuery(String p_query, String p_parameters, long p_duration)
    {
        // One shared timestamp drives both period cutoffs, so both lists age the same entry
        // consistently.
        QueryInfo l_newQueryInfo = new QueryInfo(p_query, p_parameters, p_duration, System.currentTimeMillis());

        // The cutoff is insertion time minus period; e.g. at t=10,000,000 with a 1-hour period,
        // entries inserted before 6,400,000 are dropped.
        addQuery(l_newQueryInfo, m_queriesShortPeriod, l_newQueryInfo.getQueryInsertionTime() - getShortTrackingPeriodDuration());
        addQuery(l_newQueryInfo, m_queriesLongPeriod, l_newQueryInfo.getQueryInsertionTime() - getLongTrackingPeriodDuration());

        // Every query is also reported to the profiler, whether or not it makes a top list.
        QueryProfiler.getInstance().addQuery(p_query, p_duration);
    }

    /**
     * @return top queries for <code>getShortTrackingPeriodDuration()</code>. At most <code>getMaxNumberOfTopQueriesToHold()</code> of them.
     */
    public synchronized QueryInfo[] getShortPeriodTopQueries()
    {
        return getTopQueries(m_queriesShortPeriod, getShortTrackingPeriodDuration());
    }

    /**
     * @return top queries for <code>getLongTrackingPeriodDuration()</code>. At most <code>getMaxNumberOfTopQueriesToHold()</code> of them.
     */
    public synchronized QueryInfo[] getLongPeriodTopQueries()
    {
        return getTopQueries(m_queriesLongPeriod, getLongTrackingPeriodDuration());
    }


    /**
     * Keeps the list in QueryInfo's natural order with the entry removed first by removeLast at
     * the tail; stale entries are purged first so they never block a new one.
     */
    private static void addQuery(QueryInfo p_newQueryInfo, LinkedList<QueryInfo> p_queries, long p_timeToRemoveOldTopQueries)
    {
        doQueriesCleanUp(p_queries, p_timeToRemoveOldTopQueries);

        // When the list is full, only a query longer than the current last entry gets in; an equal
        // duration is ignored.
        if (p_queries.size() < getMaxNumberOfTopQueriesToHold() ||
            p_queries.getLast().getDuration() < p_newQueryInfo.getDuration())
        {
            int l_insertionIndex = 0;
            if (p_queries.size() > 0)
            {
                // binarySearch on a LinkedList walks the list, which stays cheap because the list
                // is capped at the configured maximum.
                l_insertionIndex = Collections.binarySearch(p_queries, p_newQueryInfo);
                if (l_insertionIndex < 0)
                    l_insertionIndex = -1 * l_insertionIndex - 1;
            }
            p_queries.add(l_insertionIndex, p_newQueryInfo);

            // At most one entry over the limit can exist here, so a single removeLast restores the
            // cap.
            if (p_queries.size() > getMaxNumberOfTopQueriesToHold())
                p_queries.removeLast();
        }

    }

    private static void doQueriesCleanUp(LinkedList<QueryInfo> p_queries, long p_timeToRemoveOldQueries)
    {
        Iterator<QueryInfo> l_it = p_queries.iterator();
        while (l_it.hasNext())
            if (l_it.next().getQueryInsertionTime() < p_timeToRemoveOldQueries)
                l_it.remove();
    }

    private static QueryInfo[] getTopQueries(LinkedList<QueryInfo> p_queries, long p_periodDuration)
    {
        // Purges before copying so readers never see queries older than the period, even if no new
        // query arrived.
        doQueriesCleanUp(p_queries, System.currentTimeMillis() - p_periodDuration);
        QueryInfo[] l_result = new QueryInfo[p_queries.size()];
        p_queries.toArray(l_result);
        return l_result;
    }


  //*********************************************************
  // members

    private LinkedList<QueryInfo> m_queriesShortPeriod = new LinkedList<QueryInfo>();
    private LinkedList<QueryInfo> m_queriesLongPeriod = new LinkedList<QueryInfo>();

    private static final int MAX_NUMBER_OF_TOP_QUERIES_TO_HOLD_DEFAULT = 10;


    /**
     * Read once per tracker instance; nothing here checks that the long period exceeds the short
     * one.
     */
    private long m_shortTrackingPeriodDuration =
      RuntimeProperties.getInstance().getLongValue("TopQueriesTracker.ShortTrackingPeriodDuration", SHORT_TRACKING_PERIOD_DURATION_DEFAULT);
    private long m_longTrackingPeriodDuration =
      RuntimeProperties.getInstance().getLongValue("TopQueriesTracker.LongTrackingPeriodDuration", LONG_TRACKING_PERIOD_DURATION_DEFAULT);

    private static final long SHORT_TRACKING_PERIOD_DURATION_DEFAULT = 60L * 60L * 1000L; // 1 hour
    private static final long LONG_TRACKING_PERIOD_DURATION_DEFAULT = 24L * 60L * 60L * 1000L; // 24 hours


    static
    {
      ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/TopQueriesTracker.java#3 $");
    }
}
