/*
 * Reports that an index was created during an upgrade step. It uses the fixed code CREATE_INDEX
 * with severity 1 and keeps the table and index names for listeners.
 */
package com.bridelin.installer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;

public class IndexCreatedEvent extends ProgressEvent {
    private String m_tableName;
    private String m_indexName;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/events/IndexCreatedEvent.java#16 $");
    }

    public IndexCreatedEvent(String p_tableName, String p_indexName, String p_upgradeStepID) {
        super(p_upgradeStepID);
        m_tableName = p_tableName;
        m_indexName = p_indexName;
    }

    public int getSeverity() {
    	return 1;
    }

    public String getEventType() {
        return "CREATE_INDEX";
    }

    public String[] getParameters() {
        // Builds a new two-element array on each call, with the table first and then the index, so
        // callers cannot change the stored fields through it.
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
