/*
 * Holds a retention phase's name and virtual server. RetentionPhaseUtil stores one of these in the
 * transaction's data map for each phase event it records.
 */
package com.bridelin.storageServer.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;

public class RetentionPhaseEventTransactionalData {
    
    private String m_phaseName;
    private VirtualServer m_vServer;

    static {
        ClassVersionCache.addClass(
            "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/recordsManagement/disposition/RetentionPhaseEventTransactionalData.java#10 $");
    }

    /**
     * Both values are stored exactly as given, with no null check.
     */
    public RetentionPhaseEventTransactionalData(String p_phaseName, VirtualServer p_vServer) {
	m_phaseName = p_phaseName;
	m_vServer   = p_vServer;	
    }

    public String getPhaseName() {
	return m_phaseName;
    }
  
    public VirtualServer getVirtuaServer() {
	return m_vServer;
    }
}
