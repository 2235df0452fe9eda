/*
 * Holds one tracked WebDav request: its duration, its details text and a millisecond timestamp
 * taken at creation, and orders instances by that timestamp.
 */
package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;

/**
 * WebDavQueryInfo is a transport object holding the details of one tracked WebDav request.
 * Ordered by creation timestamp.
 */
public class WebDavQueryInfo implements Comparable <WebDavQueryInfo>
{
    private final long m_timestamp;
    private final long m_duration;
    private final String m_requestDetails;

    /**
     * The timestamp is read here, so it marks when this record is built.
     */
    WebDavQueryInfo (long p_duration, String p_requestDetails)
    {
        m_duration = p_duration;
        m_requestDetails = p_requestDetails;
        m_timestamp = System.currentTimeMillis();
    }

    public long getDuration ()
    {
        return m_duration;
    }

    public String getRequestDetails ()
    {
        return m_requestDetails;
    }

    public long getTimestamp ()
    {
        return m_timestamp;
    }

    /**
     * A null argument sorts below this one, and the earlier timestamp comes first, e.g. 1000
     * against 1005 gives -1. Equal timestamps fall back to the hash-code difference, so two
     * records made in the same millisecond do not compare as equal unless their hash codes match.
     */
    public int compareTo (WebDavQueryInfo p_other)
    {
        if (p_other == null)
            return 1;
        if (m_timestamp > p_other.getTimestamp())
            return 1;
        if (m_timestamp < p_other.getTimestamp())
            return -1;
        return p_other.hashCode() - this.hashCode();
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/WebDavQueryInfo.java#2 $");
    }

}
