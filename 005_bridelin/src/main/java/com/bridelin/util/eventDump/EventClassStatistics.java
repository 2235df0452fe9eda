package com.bridelin.util.eventDump;

import com.bridelin.common.api.ClassVersionCache;

import java.util.HashMap;
import java.util.Set;

/**
Holds statistics for a certain type of events, filtered by top level directory. Provides by-event type breakdown in
the event dump report.
*/
public class EventClassStatistics
{
    /**
     * Not touched after construction; it is the key under which EventDateGroup stores this object
     * and the label printed in the report.
     */
    private String m_eventClassName;
    private long m_count;
    private HashMap<String, Long> m_topLevelDirs;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/eventDump/EventClassStatistics.java#3 $");
    }

    /**
    Constructor with all mandatory parameters set.

    @param p_eventClassName - name of the event type (class name) to be held, mandatory.
    */
    public EventClassStatistics(String p_eventClassName)
    {
        m_eventClassName = p_eventClassName;
        m_count = 0;
        m_topLevelDirs = new HashMap<String, Long>();
    }

    /**
    Adds the given top level directory to the list of top level directories for the event type.

    @param p_topLevelDir - top level directory to be added to the list. If it is already in the list just increase its counter.
    */
    public void classifyTopLevelDir(String p_topLevelDir)
    {
        // A missing key yields null, so the first sighting of a directory stores 1 and later ones
        // add 1 to the boxed count.
        Long l_topLevelDirCount = m_topLevelDirs.get(p_topLevelDir);
        if (l_topLevelDirCount == null)
        {
            m_topLevelDirs.put(p_topLevelDir, 1L);
        }
        else
        {
            m_topLevelDirs.put(p_topLevelDir, l_topLevelDirCount + 1);
        }
    }

    /** Increases the overall counter of events of the current type */
    public void increaseOverallCount()
    {
        m_count++;
    }

    /** @return - set of top level directories of all events of the current type */
    public Set<String> getTopLevelDirs()
    {
        // Returns the live key view of the map, not a copy; adding a directory while iterating it
        // fails fast.
        return m_topLevelDirs.keySet();
    }

    /** @return - total count of events in the given top level directory */
    public long getCountForTopLevelDir(String p_topLevelDir)
    {
        // Unboxes the stored Long, so a directory that was never classified throws
        // NullPointerException instead of returning 0.
        return m_topLevelDirs.get(p_topLevelDir);
    }

    /** @return - name of the event type located on this level of statistics */
    public String getEventClassName()
    {
        return m_eventClassName;
    }

    /** @return - total count of events located in this level of statistics */
    public long getOverallCount()
    {
        return m_count;
    }
}
