package com.bridelin.util.trackers;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.trackers.containers.AbstractStatisticsContainer;
import com.bridelin.util.trackers.containers.StatisticsContainer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

/**
 * WebDav statistics collects data from a stream of HTTP requests:
 * the summed durations, the number of requests with a known duration and a history of the most recent requests.
 *
 * Operations are synchronized, as requests are tracked from different threads.
 */
public class WebDavStatistics extends AbstractStatisticsContainer implements StatisticsContainer
{
    /**
     * Sum only over requests with a known duration; m_valueCount counts those same requests so the
     * average uses matching totals.
     */
    private long m_durations = 0;
    private long m_valueCount = 0;
    private int m_historySize = 0;
    private Queue <WebDavQueryInfo> m_history;

    public static final int UNKNOWN_DURATION = -1;

    public WebDavStatistics(int p_historySize) throws InternalException
    {
        if (p_historySize <= 0)
            throw new InternalException("History size must be greater than 0");
        m_historySize = p_historySize;
        // The capacity passed is only an initial size; the bound is enforced in addQueryHistory.
        m_history = new PriorityQueue <WebDavQueryInfo> (p_historySize);
    }


    public WebDavStatistics (long p_duration, String p_method, String p_url) throws InternalException
    {
        // A single-entry history: this container holds just the request it was created for.
        this(1); // 1 statistics can keep 1 last entry
        // Lifetime starts now with zero length.
        initialize(new Timestamp(System.currentTimeMillis()), 0);
        trackRequest(p_duration, p_method, p_url);
    }

    /**
     * For updating statistics from some request tracker.
     * Can be a steady stream from multiple parallel threads calling this synchronized method.
     *
     *
     * @param p_duration - duration (elapsed time) of serving the request (receiving the request and sending response back to the requestor).
     * -1 means unknown.
     * @param p_method - method like GET/PUT etc
     * @param p_url - request URL
     */
    public synchronized void trackRequest (long p_duration, String p_method, String p_url)
    {
        // Unknown durations are left out of the sum and count but still recorded in the history.
        if (p_duration != UNKNOWN_DURATION)
        {
            m_durations += p_duration;
            ++ m_valueCount;
        }
        addQueryHistory(new WebDavQueryInfo(p_duration, serialize(p_method, p_url)));
    }


    public synchronized List <WebDavQueryInfo> getHistory ()
    {
        List <WebDavQueryInfo> l_queries = new ArrayList <WebDavQueryInfo> ();
        // Iteration follows heap layout, not timestamp order, so the list is not sorted.
        for (WebDavQueryInfo l_info : m_history)
        {
            if (l_info != null)
                l_queries.add(l_info);
        }
        return l_queries;
    }

    public synchronized long getDurations ()
    {
        return m_durations;
    }

    public synchronized long getValueCount ()
    {
        return m_valueCount;
    }

    public synchronized StatisticsContainer createEmptyCopy () throws InternalException
    {
        // the copy covers the same lifetime interval as this container
        WebDavStatistics l_copy = new WebDavStatistics(m_historySize);
        // Only the lifetime interval and history size are copied; counts and history start empty.
        l_copy.initialize(new Timestamp(getLifetimeStart()), getLifetimeEnd() - getLifetimeStart());
        return l_copy;
    }


   /**
    * Reset to zero. Ready to start learning anew.
    */
    protected synchronized void resetStatistics ()
    {

        m_durations = 0;
        m_valueCount = 0;
        m_history.clear();


    }

    /**
     * Add all critical values!
     *
     * @param p_other obj to accumulate. Ignored unless it is a WebDavStatistics.
     */
    protected synchronized void doAccumulate (StatisticsContainer p_other)
    {
        // Other container types are silently ignored.
        if (p_other instanceof WebDavStatistics)
        {
            WebDavStatistics l_other = (WebDavStatistics)p_other;

            m_durations += l_other.getDurations();
            m_valueCount += l_other.getValueCount();


            // getHistory returns a snapshot copy, so the other container's own lock is released
            // while entries are added here.
            for (WebDavQueryInfo l_query : l_other.getHistory())
            {
                if (l_query != null)
                    addQueryHistory(l_query);
            }
        }
    }



    private void addQueryHistory (WebDavQueryInfo p_queryInfo)
    {
        if (p_queryInfo != null)
        {
            // PriorityQueue orders by WebDavQueryInfo.compareTo, so poll always removes the
            // earliest timestamp.
            m_history.add(p_queryInfo);
            // drop the oldest entries beyond the history size
            while (m_history.size() > m_historySize)
                m_history.poll();
        }
    }



    private static String serialize (String p_method, String p_url)
    {
        StringBuilder l_body = new StringBuilder();
        l_body.append("\nmethod:");
        l_body.append(p_method);
        l_body.append("\nURL:");
        l_body.append(p_url);
        return l_body.toString();
    }



    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/WebDavStatistics.java#3 $");
    }

}
