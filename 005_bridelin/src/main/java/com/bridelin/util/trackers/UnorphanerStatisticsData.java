/*
 * Snapshot of one index's unorphaning progress: the index location, the full path, virtual server
 * name and document number of the last unorphaned item, and how many documents the index holds.
 * Everything is set once through the constructor, and the getters only return the stored values,
 * because the class has no setters.
 */
package com.bridelin.util.trackers;

import com.bridelin.common.api.ClassVersionCache;

public class UnorphanerStatisticsData
{
    /**
     * Stores each argument exactly as given, without any null or range check, so a caller may pass
     * null strings or negative numbers.
     */
    public UnorphanerStatisticsData (String p_indexLocation,
                                     String p_lastUnorphanedFullPath,
                                     String p_lastUnorphanedVirtualServerName,
                                     int p_lastUnorphanedDocumentNumber,
                                     int p_documentsInIndex)
    {
        m_indexLocation = p_indexLocation;
        m_lastUnorphanedFullPath = p_lastUnorphanedFullPath;
        m_lastUnorphanedVirtualServerName = p_lastUnorphanedVirtualServerName;
        m_lastUnorphanedDocumentNumber = p_lastUnorphanedDocumentNumber;
        m_documentsInIndex = p_documentsInIndex;
    }

    public String getIndexLocation ()
    {
        return m_indexLocation;
    }

    public String getLastUnorphanedFullPath ()
    {
        return m_lastUnorphanedFullPath;
    }


    public String getLastUnorphanedVirtualServerName ()
    {
        return m_lastUnorphanedVirtualServerName;
    }

    public int getLastUnorphanedDocumentNumber ()
    {
        return m_lastUnorphanedDocumentNumber;
    }

    public int getDocumentsInIndex ()
    {
        return m_documentsInIndex;
    }



    // members
    private String m_indexLocation;

    private String m_lastUnorphanedFullPath;

    private String m_lastUnorphanedVirtualServerName;

    private int m_lastUnorphanedDocumentNumber;

    private int m_documentsInIndex;


    /**
     * Registers this class's identifier string with ClassVersionCache once, when the class is
     * loaded.
     */
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/trackers/UnorphanerStatisticsData.java#2 $");
    }

}
