package com.bridelin.util.output;

import java.util.Date;

/**
 * This represents a entry in a log file. It contains all the data in a single 
 * log file entry.
 */
public class OutputEntry {
    static {
        com.bridelin.common.api.ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/output/OutputEntry.java#17 $");       
    }
    
    protected Date m_date;
    protected Object m_object;
    protected String m_strType;
    protected String m_strLoc;
    protected String m_threadString;
    
    /**
     * Entry without type, location or thread string; the log writer then prints only the date and
     * the raw message text.
     */
    protected OutputEntry(Date p_date, Object p_object) {
        m_date = p_date;
        m_object = p_object;
        m_strType = null;
        m_strLoc = null;
        m_threadString = null;
    }
    
    /**
     * Full entry; a null type selects the bare message format when the entry is written.
     */
    protected OutputEntry(Date p_date, String p_strType, String p_threadString,
                          String p_strLoc, Object p_object) {
        m_date = p_date;
        m_threadString = p_threadString;
        m_object = p_object;
        m_strType = p_strType;
        m_strLoc = p_strLoc;
    }
}
