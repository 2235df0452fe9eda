/*
 * Reports that a string was updated during an upgrade step, using the fixed code UPDATE_STRING
 * with severity 1. The updated string is stored unchanged and returned both by getUpdatedString
 * and as the only parameter.
 */
package com.bridelin.installer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;

public class UpdateEvent extends ProgressEvent {
    private String m_stringUpdated;
    
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/events/UpdateEvent.java#17 $");
    }
    public UpdateEvent(String p_stringUpdated, String p_upgradeStepID) {
        super(p_upgradeStepID);
        m_stringUpdated = p_stringUpdated;
    }

    public int getSeverity() {
    	return 1;
    }

    public String getEventType() {
        return "UPDATE_STRING";
    }

    public String[] getParameters() {
        // Wraps the value in a new array on each call.
        return new String[] { m_stringUpdated };
    }
    
    public String getUpdatedString()
    {
    	return m_stringUpdated;
    }
}
