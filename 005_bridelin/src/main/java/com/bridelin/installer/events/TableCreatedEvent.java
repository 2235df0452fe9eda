/*
 * Reports that a table was created during an upgrade step, using the fixed code CREATE_TABLE with
 * severity 1. getTableName gives direct access to the same value that getParameters wraps in an
 * array.
 */
package com.bridelin.installer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;

public class TableCreatedEvent extends ProgressEvent {
    private String m_tableName;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/events/TableCreatedEvent.java#16 $");
    }

    public TableCreatedEvent(String p_tableName, String p_upgradeStepID) {
        super(p_upgradeStepID);
        m_tableName = p_tableName;
    }

    public int getSeverity() {
    	return 1;
    }

    public String getEventType() {
        return "CREATE_TABLE";
    }

    public String[] getParameters() {
        // A new one-element array is built on each call.
        return new String[] { m_tableName };
    }
    
    public String getTableName()
    {
    	return m_tableName;
    }
}
