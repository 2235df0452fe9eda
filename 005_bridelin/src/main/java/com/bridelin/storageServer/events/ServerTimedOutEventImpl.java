package com.bridelin.storageServer.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.events.BridelinEvent;
import com.bridelin.storageServer.api.FileSystemEvent;

/** This object represents the event that a server, identified by address and port, has timed out.
 */

public class ServerTimedOutEventImpl extends BridelinEvent implements UniqueEvent {

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/events/ServerTimedOutEventImpl.java#2 $");
    }

    private String m_serverAddress;
    private int m_serverPort;

	public ServerTimedOutEventImpl(String p_userPrincipalID, String p_serverAddress, int p_serverPort)
    {
        super(p_userPrincipalID);
        this.m_serverAddress = p_serverAddress;
        this.m_serverPort = p_serverPort;
    } // ServerTimedOutEventImpl


    /**
     * Two events count as duplicates only when they name the same address and port. The user
     * principal is ignored, and a null address here throws.
     */
    public boolean isDuplicateOf(FileSystemEvent p_event)
    {
        // Duplicate of another timed-out event for the same server address and port only.
        return (p_event instanceof ServerTimedOutEventImpl && m_serverAddress.equals(((ServerTimedOutEventImpl)p_event).getServerAddress()) && m_serverPort == ((ServerTimedOutEventImpl)p_event).getServerPort());
    }


    public String getServerAddress()
    {
        return m_serverAddress;
    }


    public int getServerPort()
    {
        return m_serverPort;
    }
}
