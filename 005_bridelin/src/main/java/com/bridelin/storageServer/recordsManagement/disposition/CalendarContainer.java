/*
 * Pairs a Calendar with a flag saying whether it came from a disposition; both are set once in the
 * constructor and only read afterwards.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;

import java.util.Calendar;

public class CalendarContainer {
    private Calendar m_cal;

    public CalendarContainer(Calendar p_cal, boolean p_isFromDisposition)
    {
        m_cal = p_cal;
        m_isFromDisposition = p_isFromDisposition;
    }

    public Calendar getCalendar()
    {
        return m_cal;
    }

    public boolean isFromDisposition()
    {
        return m_isFromDisposition;
    }

    /**
     * The false initializer runs before the constructor body, so the constructor argument always
     * replaces it.
     */
    private boolean m_isFromDisposition = false;
    static
    {
    	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/CalendarContainer.java#12 $");
    }
}
