/*
 * Reports overall progress as a percentage, using the fixed code PERCENT_DONE with severity 1. The
 * value is available both as an int and as a one-element string parameter.
 */
package com.bridelin.installer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;

public class PercentDoneEvent extends ProgressEvent {
    private int m_percentDone;
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/events/PercentDoneEvent.java#17 $");
    }

    public PercentDoneEvent(int p_percentDone)
    {
    	// No upgrade step ID is supplied, so null is passed to ProgressEvent in its place.
    	super(null);
        m_percentDone = p_percentDone;
    }

    public int getSeverity() {
    	return 1;
    }

    public String getEventType() {
        return "PERCENT_DONE";
    }

    public String[] getParameters() {
        // Uses Integer.toString, so 45 becomes "45". Nothing checks the range, so negative values
        // or values above 100 pass through unchanged.
        return new String[] { Integer.toString(m_percentDone) };
    }

    public int getPercentDone()
    {
    	return m_percentDone;
    }
}
