/*
 * Reports that a row was inserted during an upgrade step. It uses the fixed code INSERT_ROW with
 * severity 1 and always sends exactly one parameter.
 */
package com.bridelin.installer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.installer.events.ProgressEvent;

public class RowInsertedEvent extends ProgressEvent {
    private String m_tableName;
    private String m_rowDescription;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/events/RowInsertedEvent.java#16 $");
    }

    public RowInsertedEvent(String p_tableName, String p_rowDescription, String p_upgradeStepID) {
        super(p_upgradeStepID);
        m_tableName = p_tableName;
        m_rowDescription = p_rowDescription;
    }

    public int getSeverity() {
    	return 1;
    }

    public String getEventType() {
        return "INSERT_ROW";
    }

    public String[] getParameters() {
        // When a table is known, the table and row are joined into one string: table ORDERS with
        // row 42 gives "ORDERS/42". A null row description gives "ORDERS/null" through string
        // concatenation. With a null table, only the row description is sent.
        if (m_tableName != null) {
            return new String[] { m_tableName + "/" + m_rowDescription };
        } else {
            return new String[] { m_rowDescription };
        }
    }
}
