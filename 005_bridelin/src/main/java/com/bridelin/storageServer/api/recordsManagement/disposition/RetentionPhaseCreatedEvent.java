/*
 * Carries a retention phase name and its virtual server as a custom event for listeners of
 * RetentionPhaseCreatedListener. Both values are set only in the constructor and never change.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.events.CustomEvent;

public class RetentionPhaseCreatedEvent extends CustomEvent
    {
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/RetentionPhaseCreatedEvent.java#15 $");
        }
    public RetentionPhaseCreatedEvent(String pPhaseName, VirtualServer pVs)
        {
        m_phaseName = pPhaseName;
        m_vServer = pVs;
        }
    public String getPhaseName()
        {
        return m_phaseName;
        }
    public VirtualServer getVirtualServer()
        {
        return m_vServer;
        }
    /**
     * Names RetentionPhaseCreatedListener as the listener type for this event, so only listeners
     * of that interface are tied to it.
     */
    public Class getListenerBaseType()
        {
        return RetentionPhaseCreatedListener.class;
        }
    private String m_phaseName;
    private VirtualServer m_vServer;
    }
