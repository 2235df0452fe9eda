package com.bridelin.util.eventDump;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.FileSystemEntryEventImpl;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.FileSystemUtil;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
Logically holds statistics for the given date group. Provides by-date breakdown in the event dump report. Data classification
for certain date is done via this type.
*/
public class EventDateGroup
{
    /** Used to separate entries with blank names from valid ones **/
    private static final String EMPTY_ENTRY_NAME = "<empty entry name>";

    private String m_groupName;
    private long m_count;
    private HashMap<String, EventClassStatistics> m_eventTypes;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/eventDump/EventDateGroup.java#3 $");
    }

    /**
    Constructor with all mandatory parameters set.
    */
    public EventDateGroup(String p_groupName)
    {
        m_groupName = p_groupName;
        m_count = 0;
        m_eventTypes = new HashMap<String, EventClassStatistics>();
    }

    /**
    Collects the data for the given event.

    @param p_event - event to be classified, mandatory.
    */
    public void classifyEvent(FileSystemEvent p_event)
    {
        // Every event counts toward the group total, even one that is not a
        // FileSystemEntryEventImpl and so gets no top level directory.
        m_count++;

        // Events are keyed by simple class name, so two event classes with the same simple name in
        // different packages share one statistics entry.
        EventClassStatistics l_eventClassStatistics = m_eventTypes.get(p_event.getClass().getSimpleName());
        if (l_eventClassStatistics == null)
        {
            l_eventClassStatistics = new EventClassStatistics(p_event.getClass().getSimpleName());
            m_eventTypes.put(p_event.getClass().getSimpleName(), l_eventClassStatistics);
        }
        l_eventClassStatistics.increaseOverallCount();

        if (p_event instanceof FileSystemEntryEventImpl)
        {
            String l_entryName = ((FileSystemEntryEventImpl)p_event).getFileSystemEntryName();
            // A blank entry name is replaced so that events without a path still get a distinct,
            // readable bucket.
            if (StringUtils.isBlank(l_entryName))
            {
                l_entryName = EMPTY_ENTRY_NAME;
            }
            // The key is "VS-" plus virtual server name, a colon, and the top level directory,
            // e.g. "VS-main:/users", so equal paths on different virtual servers stay apart.
            String l_topLevelDir = EventDumpData.VIRTUAL_SERVER_PREFIX + ((FileSystemEntryEventImpl)p_event).getVirtualServer().getName()
                                        + ":" + FileSystemUtil.getTopLevelDirectory(l_entryName);
            l_eventClassStatistics.classifyTopLevelDir(l_topLevelDir);
        }
    }

    /**
    Generates a report of date-grouped statistics.

    @return - a string-buffer containing the report section for the date group.
    */
    public StringBuffer generateReport()
    {
        StringBuffer l_stringBuffer = new StringBuffer();

        l_stringBuffer.append("\t").append(m_groupName).append(": ").append(m_count).append("\n");

        if (m_eventTypes.size() > 0)
        {
            // HashMap iteration order is unspecified, so event classes and their directories may
            // appear in any order in the report.
            for (String l_eventClass : m_eventTypes.keySet())
            {
                EventClassStatistics l_eventClassStatistics = m_eventTypes.get(l_eventClass);
                l_stringBuffer.append("\t\t").append(l_eventClassStatistics.getEventClassName()).append(": ").append(l_eventClassStatistics.getOverallCount()).append("\n");

                for (String l_topLevelDir : l_eventClassStatistics.getTopLevelDirs())
                {
                    long l_count = l_eventClassStatistics.getCountForTopLevelDir(l_topLevelDir);
                    l_stringBuffer.append("\t\t\t").append(l_topLevelDir).append(": ").append(l_count).append("\n");
                }
            }
        }
        return l_stringBuffer;
    }

    /**
    Clears all the statistics.
    */
    public void clearData()
    {
        // The date group name is kept so the group can be refilled and reported again.
        m_eventTypes.clear();
        m_count = 0;
    }

    /** @return - count of events of the current date group */
    public long getCount()
    {
        return m_count;
    }
}
