package com.bridelin.util.eventDump;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.AsyncStorageServerEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.search.content.index.IndexEntryImpl;

import java.sql.Timestamp;

/**
Acts as a high-level container for dumped events and index entries. Passes each data element for classification
to the proper sub-collection and allows to report the statistics in the dedicated format.
*/
public class EventDumpData
{
    /** Prefix, added to the names of virtual servers inside the report */
    public static final String VIRTUAL_SERVER_PREFIX = "VS-";

    private EventDateGroup m_eventGroup1;
    private EventDateGroup m_eventGroup2;
    private EventDateGroup m_eventGroup3;
    private EventDateGroup m_eventGroup4;
    private IndexEntryGroup m_indexGroup;

    /**
     * All three limits are fixed when the object is created, so event ages are measured from that
     * moment, not from when each event is classified.
     */
    private Timestamp m_dumpStart = new Timestamp(System.currentTimeMillis());
    // 6, 12 and 24 hours before the dump start
    private Timestamp m_group1PeriodLimit = new Timestamp(m_dumpStart.getTime() - 21600000L);
    private Timestamp m_group2PeriodLimit = new Timestamp(m_dumpStart.getTime() - 43200000L);
    private Timestamp m_group3PeriodLimit = new Timestamp(m_dumpStart.getTime() - 86400000L);

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/eventDump/EventDumpData.java#2 $");
    }

    /**
    Initializes all the elements of the object.
    */
    public EventDumpData()
    {
        m_eventGroup1 = new EventDateGroup("Less than 6 hours old");
        m_eventGroup2 = new EventDateGroup("6 - 12 hours old");
        m_eventGroup3 = new EventDateGroup("12 - 24 hours old");
        m_eventGroup4 = new EventDateGroup("Older than 24 hours");

        m_indexGroup = new IndexEntryGroup();
    }

    /**
    Classifies the given event.

    @param p_event - async event to be classified, mandatory.
    */
    public void classifyEvent(AsyncStorageServerEvent p_event)
    {
        if (p_event != null)
        {
            FileSystemEvent l_origEvent = p_event.getEvent();
            if (l_origEvent != null)
            {
                // A null event date would throw NullPointerException here; only a null wrapper or
                // null inner event is skipped.
                Timestamp l_eventDate = l_origEvent.getEventDate();

                // Checked from newest to oldest, so each event lands in exactly one group; an
                // event dated exactly on a limit falls into the older group because after() is
                // strict.
                if (l_eventDate.after(m_group1PeriodLimit))
                {
                    m_eventGroup1.classifyEvent(l_origEvent);
                }
                else if (l_eventDate.after(m_group2PeriodLimit))
                {
                    m_eventGroup2.classifyEvent(l_origEvent);
                }
                else if (l_eventDate.after(m_group3PeriodLimit))
                {
                    m_eventGroup3.classifyEvent(l_origEvent);
                }
                else
                {
                    m_eventGroup4.classifyEvent(l_origEvent);
                }
            }
        }
    }

    /**
    Classifies the given index entry

    @param p_entry- index entry to be classified, mandatory.
    */
    public void classifyIndexEntry(IndexEntryImpl p_entry)
    {
        if (p_entry != null)
        {
            m_indexGroup.classifyEntry(p_entry);
        }
    }

    /** Clears all the collected event data, should be called when event queue begins to be populated */ 
    public void startAddingEventData()
    {
        // Clears counts but keeps the period limits, which still come from construction time.
        m_eventGroup1.clearData();
        m_eventGroup2.clearData();
        m_eventGroup3.clearData();
        m_eventGroup4.clearData();
    }

    /** Clears all the collected index entry data, should be called when index queue begins to be populated */ 
    public void startAddingIndexEntryData()
    {
        m_indexGroup.clearData();
    }

    /**
    Generates a complete report of collected data, providing a simple view for better readability.

    @see IndexEntryGroup#generateReport()
    @see EventDateGroup#generateReport()

    @return - a string-buffer containing the report.
    */
    public StringBuffer generateReport()
    {
        StringBuffer l_sb = new StringBuffer();

        l_sb.append("Async event queue statistics:\n");
        // The total is the sum of the four groups, so it matches the per-group figures printed
        // below it.
        long l_totalCount = m_eventGroup1.getCount() + m_eventGroup2.getCount() + m_eventGroup3.getCount() + m_eventGroup4.getCount();
        l_sb.append("\tTotal number of async events in queue: " + l_totalCount + "\n");

        l_sb.append(m_eventGroup1.generateReport());
        l_sb.append(m_eventGroup2.generateReport());
        l_sb.append(m_eventGroup3.generateReport());
        l_sb.append(m_eventGroup4.generateReport());

        l_sb.append("\nIndexing thread queue statistics:\n");
        l_sb.append(m_indexGroup.generateReport());

        return l_sb;
    }
}
