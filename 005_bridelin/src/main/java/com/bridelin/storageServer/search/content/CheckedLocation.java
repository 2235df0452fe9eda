package com.bridelin.storageServer.search.content;

import com.bridelin.common.api.ClassVersionCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A directory used by search (index, temporary or parsed files) whose availability is checked on
 * disk. Results of a check are kept with the time they were made, so callers can reuse a recent
 * result by passing the largest age in milliseconds they accept; DO_NOT_USE_CACHE forces a check.
 * One instance is shared per location path.
 */
public class CheckedLocation
{
    /** Maximum age that never accepts a cached result. */
    public static final long DO_NOT_USE_CACHE = 0L;

    /**
     * Instances are only ever added and never removed, so each distinct path keeps its instance
     * for as long as the class is loaded.
     */
    private static final Map<String, CheckedLocation> s_instances = new HashMap<String, CheckedLocation>();

    private final String m_location;
    private long m_lastCheck = -1L;
    private boolean m_readable;
    private boolean m_writable;
    private long m_freeSpace;

    private CheckedLocation(String p_location)
    {
        m_location = p_location;
    }

    /**
     * Get the shared instance for a location path; an empty or null path gives an invalid location.
     */
    public static CheckedLocation getLocationInstance(String p_location)
    {
        // A null path and an empty path share one instance, and isValid reports that instance as
        // false.
        String l_key = (p_location == null) ? "" : p_location;
        synchronized (s_instances)
        {
            CheckedLocation l_location = s_instances.get(l_key);
            if (l_location == null)
            {
                l_location = new CheckedLocation(l_key);
                s_instances.put(l_key, l_location);
            }
            return l_location;
        }
    }

    /** The location path as given. */
    public String getLocation()
    {
        return m_location;
    }

    /** True when a location path has been given at all. */
    public boolean isValid()
    {
        // A path of only spaces counts as invalid too.
        return m_location.trim().length() > 0;
    }

    /** Is the location an existing directory that can be read? */
    public boolean isReadable(long p_maxAge)
    {
        check(p_maxAge);
        return m_readable;
    }

    /** Is the location an existing directory that can be written? */
    public boolean isWritable(long p_maxAge)
    {
        check(p_maxAge);
        return m_writable;
    }

    /** The free space in bytes on the location's partition, 0 when it is not available. */
    public long getFreeSpace(long p_maxAge)
    {
        check(p_maxAge);
        return m_freeSpace;
    }

    /**
     * Synchronized so the three results are always updated together by one check.
     */
    private synchronized void check(long p_maxAge)
    {
        long l_now = System.currentTimeMillis();
        // A cached result is reused only when a check has already run, p_maxAge is above 0, and
        // the result is no older than p_maxAge. For example, with p_maxAge 5000, a check 3000 ms
        // old is reused, but one 6000 ms old is redone.
        if (m_lastCheck >= 0 && p_maxAge > DO_NOT_USE_CACHE && l_now - m_lastCheck <= p_maxAge)
            return;

        if (!isValid())
        {
            m_readable = false;
            m_writable = false;
            m_freeSpace = 0L;
        }
        else
        {
            File l_dir = new File(m_location);
            boolean l_isDir = l_dir.isDirectory();
            m_readable = l_isDir && l_dir.canRead();
            m_writable = l_isDir && l_dir.canWrite();
            // getUsableSpace also returns 0 when the path names no partition.
            m_freeSpace = l_isDir ? l_dir.getUsableSpace() : 0L;
        }
        // The time is recorded for invalid locations as well, so their false results are cached
        // like any other.
        m_lastCheck = l_now;
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/search/content/CheckedLocation.java#1 $");
    }
}
