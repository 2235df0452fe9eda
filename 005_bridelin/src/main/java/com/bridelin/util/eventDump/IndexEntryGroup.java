package com.bridelin.util.eventDump;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.search.content.index.IndexEntryImpl;

import java.util.HashMap;

/**
Holds statistics for the sub-tree of index entries.
*/
public class IndexEntryGroup
{
    private long m_count;
    /**
     * Keys are "VS-" plus virtual server name, a colon and the top level directory of the entry
     * path, the same form as the event groups use.
     */
    private HashMap<String, Long> m_topLevelDirs = new HashMap<String, Long>();

    static 
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/eventDump/IndexEntryGroup.java#3 $");
    }

    /**
    Generates a report of index entries

    @return - string buffer, containing index entries report
    */
    public StringBuffer generateReport()
    {
        StringBuffer l_stringBuffer = new StringBuffer();

        l_stringBuffer.append("\tTotal number of entries in queue: ").append(m_count).append("\n");

        if (m_topLevelDirs.size() > 0)
        {
            // HashMap iteration order is unspecified, so directory lines appear in no fixed order.
            for (String l_topLevelDir : m_topLevelDirs.keySet())
            {
                Long l_count = m_topLevelDirs.get(l_topLevelDir);
                l_stringBuffer.append("\t\t").append(l_topLevelDir).append(": ").append(l_count).append("\n");
            }
        }
        return l_stringBuffer;
    }

    /**
    Classifies the given index entry by increasing the counter of corresponding top level directory.

    @param p_entry - index entry to be classified.
    */
    public void classifyEntry(IndexEntryImpl p_entry)
    {
        // The total counts every entry, so it equals the sum of the per-directory counts below.
        m_count++;
        // Equal paths on different virtual servers get different keys.
        String l_topLevelDir = EventDumpData.VIRTUAL_SERVER_PREFIX + p_entry.getVirtualServerName() + ":" + FileSystemUtil.getTopLevelDirectory(p_entry.getFullPath());

        Long l_topLevelDirCount = m_topLevelDirs.get(l_topLevelDir);
        if (l_topLevelDirCount == null)
        {
            m_topLevelDirs.put(l_topLevelDir, 1L);
        }
        else
        {
            m_topLevelDirs.put(l_topLevelDir, l_topLevelDirCount + 1);
        }
    }

    /**
    Clears the group data, should be called when new data is to be collected
    */
    public void clearData()
    {
        m_topLevelDirs.clear();
        m_count = 0;
    }
}
