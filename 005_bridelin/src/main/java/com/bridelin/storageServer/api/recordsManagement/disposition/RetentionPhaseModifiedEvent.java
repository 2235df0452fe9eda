/*
 * Carries a retention phase name and its virtual server as a custom event for listeners of
 * RetentionPhaseModifiedListener. Both values are set only in the constructor, and there are no
 * setters.
 */
package com.bridelin.storageServer.api.recordsManagement.disposition;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.events.CustomEvent;

public class RetentionPhaseModifiedEvent extends CustomEvent
    {
    static
        {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/recordsManagement/disposition/RetentionPhaseModifiedEvent.java#15 $");
        }
    public RetentionPhaseModifiedEvent(String pPhaseName, VirtualServer pVs)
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
     * Names RetentionPhaseModifiedListener as the listener type for this event, so only listeners
     * of that interface are tied to it.
     */
    public Class getListenerBaseType()
        {
        return RetentionPhaseModifiedListener.class;
        }
    private String m_phaseName;
    private VirtualServer m_vServer;
    }
