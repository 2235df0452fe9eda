/*
 * Event that carries a server ID and the new primary network address for that server. The acting
 * user's principal ID is passed to the BridelinEvent superclass. Through UniqueEvent, it can tell
 * whether another event repeats the same change.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.fileSystem.events.BridelinEvent;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.events.UniqueEvent;

/**
 * This event is fired when the primary server network address changes.
 */
public class PrimaryNetworkAddressChangedEventImpl extends BridelinEvent implements UniqueEvent {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/PrimaryNetworkAddressChangedEventImpl.java#2 $");
    }

    private int m_serverId;
    private NetworkAddress m_newNetworkAddress;

    public PrimaryNetworkAddressChangedEventImpl(int p_serverId, NetworkAddress p_newNetworkAddress, String p_userPrincipalID) {
        super(p_userPrincipalID);
        m_serverId = p_serverId;
        m_newNetworkAddress = p_newNetworkAddress;
    }

    /**
     * Two events match only when both are this type, with equal server IDs and addresses that
     * equals accepts. m_newNetworkAddress must be non-null here because equals is called on it.
     */
    public boolean isDuplicateOf(FileSystemEvent p_event) {
        return ((p_event instanceof PrimaryNetworkAddressChangedEventImpl)
                && m_serverId == ((PrimaryNetworkAddressChangedEventImpl) p_event).getServerId()
                && m_newNetworkAddress.equals(((PrimaryNetworkAddressChangedEventImpl) p_event).getNewNetworkAddress()));
    }

    public int getServerId() {
        return m_serverId;
    }

    public NetworkAddress getNewNetworkAddress() {
        return m_newNetworkAddress;
    }

}
