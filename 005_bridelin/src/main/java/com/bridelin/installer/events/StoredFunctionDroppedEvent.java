/*
 * Reports that a stored function was dropped during an upgrade step. It uses the fixed code
 * DROP_STORED_FUNCTION with severity 1 and sends the function name as its only parameter.
 */
package com.bridelin.installer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;

public class StoredFunctionDroppedEvent extends ProgressEvent {
    private String m_storedFunction;

    static
    {
        // Runs once when the class is initialized and passes its identifier string to
        // ClassVersionCache.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/events/StoredFunctionDroppedEvent.java#16 $");
    }

    public StoredFunctionDroppedEvent(String p_storedFunction, String p_upgradeStepID) {
        super(p_upgradeStepID);
        m_storedFunction = p_storedFunction;
    }

    public int getSeverity() {
    	return 1;
    }

    public String getEventType() {
        return "DROP_STORED_FUNCTION";
    }

    public String[] getParameters() {
        return new String[] { m_storedFunction };
    }
}
