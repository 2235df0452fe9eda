/*
 * Holds one recorded query: its text, a parameter description, its duration in milliseconds and
 * its insertion time in epoch milliseconds, along with formatting helpers and an ordering that
 * puts longer queries first.
 */
package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.DurationFormatUtils;

public class QueryInfo implements Comparable<QueryInfo> {
    public QueryInfo(String p_query, String p_parameters, long p_duration, long p_insertionTime) {
        this.m_query = p_query;
        this.m_parameters = p_parameters;
        this.m_duration = p_duration;
        this.m_insertionTime = p_insertionTime;
    }

    public String getQuery() {
        return m_query;
    }

    public String getQueryParameters() {
        return m_parameters;
    }

    public String getFormattedDuration() {
        // For example, 75250 ms formats as "01 mins, 15 seconds, 250 milliseconds".
        return DurationFormatUtils.formatDuration(getDuration(), "mm 'mins,' ss 'seconds,' SSS 'milliseconds'");
    }

    public String getFormattedLaunchingTime(){
    	// Formats the insertion time as ISO 8601 in the timezone named by
    	// Parameters.getDefaultTimezone().
    	return ServletUtil.formatDateToISO8601(new Date(getQueryInsertionTime() ), TimeZone.getTimeZone(Parameters.getDefaultTimezone()) );
    }
    public long getDuration() {
        return m_duration;
    }
    
    public long getQueryInsertionTime() {
        return m_insertionTime;
    }

    public int compareTo(QueryInfo p_anotherQueryInfo) {
        // The long difference is reduced to its sign instead of being cast to int; durations of
        // 500 and 200 give -1, so the 500 ms query sorts first.
        long l_difference = m_duration - p_anotherQueryInfo.getDuration();
        if (l_difference > 0) {  // This query was longer than the other one and is, therefore, considered less
            return -1;  // returns this query should be moved backwards in the collection
        } else if (l_difference < 0) {
            return 1;   // returns this query should be moved forward in the collection
        } else {
            return 0;
        }
    }

    private String m_query = null;
    private String m_parameters = null;
    private long m_duration = 0;
    private long m_insertionTime = 0;

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/QueryInfo.java#2 $");
    }
}
