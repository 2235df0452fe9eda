/*
 * Reports that a reference key constraint was created on a table during an upgrade step. It uses
 * the fixed code CREATE_CONSTRAINT with severity 1, and its parameters are the table name followed
 * by the constraint name.
 */
package com.bridelin.installer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;

public class ReferenceKeyCreatedEvent extends ProgressEvent {
    private String m_tableName;
    /**
     * Holds the constraint name passed as p_refName, despite the field's name; getIndexName
     * returns this value.
     */
    private String m_indexName;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/events/ReferenceKeyCreatedEvent.java#13 $");
    }

    public ReferenceKeyCreatedEvent(String p_tableName, String p_refName, String p_upgradeStepID) {
        super(p_upgradeStepID);
        m_tableName = p_tableName;
        m_indexName = p_refName;
    }

    public int getSeverity() {
    	return 1;
    }

    public String getEventType() {
        return "CREATE_CONSTRAINT";
    }

    public String[] getParameters() {
        // Builds a new array on each call, in the same table-then-name order as the index event.
        return new String[] { m_tableName, m_indexName };
    }
    
    public String getTableName()
    {
    	return m_tableName;
    }
    
    public String getIndexName()
    {
    	return m_indexName;
    }
}
