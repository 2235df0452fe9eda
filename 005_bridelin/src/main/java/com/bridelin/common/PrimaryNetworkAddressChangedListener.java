/*
 * Handles primary-address-changed events. It finds the virtual server by the event's ID and stores
 * the event's address as that server's primary address, using the caller's context. listensFor
 * declares that single event class, and the listener belongs to no event subqueue.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.events.EventSubQueue;
import com.bridelin.fileSystem.events.StorageServerEventListener;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEvent;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.util.XSSLog;

/**
 * Applies the new primary network address when the primary server network address changes.
 */
public class PrimaryNetworkAddressChangedListener implements StorageServerEventListener {

    /**
     * listensFor returns this array itself, not a copy, so every caller sees the same instance.
     */
    private static final Class[] m_listensFor = {PrimaryNetworkAddressChangedEventImpl.class};

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/PrimaryNetworkAddressChangedListener.java#2 $");
    }

    public PrimaryNetworkAddressChangedListener() {
    }

    @Override
    public Class[] listensFor() {
        return m_listensFor;
    }

    @Override
    public void processEvent(Context p_context, FileSystemEvent p_event) throws Exception, VetoEventException {
        // Events of any other type are only logged at level 0; the method returns normally without
        // throwing.
        if (p_event instanceof PrimaryNetworkAddressChangedEventImpl) {
            int l_serverId = ((PrimaryNetworkAddressChangedEventImpl) p_event).getServerId();
            NetworkAddress l_newNetworkAddress = ((PrimaryNetworkAddressChangedEventImpl) p_event).getNewNetworkAddress();

            // When no server has this ID, the ID is logged and nothing changes.
            VirtualServer l_server = VirtualServerImpl.find(l_serverId);
            if (l_server != null) {
                // A null new address logs an empty host but is still passed on to
                // setPrimaryNetworkAddress.
                if (XSSLog.m_bInfo)
                    XSSLog.log(36, "PrimaryNetworkAddressChangedListener:56", "Setting NetworkAddress " + ((l_newNetworkAddress == null) ? "" : l_newNetworkAddress.getHost()));
                ((VirtualServerImpl) l_server).setPrimaryNetworkAddress(l_newNetworkAddress, p_context);
            } else
                XSSLog.log(0, "PrimaryNetworkAddressChangedListener:60", "Virtual server not found. Server ID: " + l_serverId);
        } else
            XSSLog.log(0, "PrimaryNetworkAddressChangedListener:63", "Invalid event type received: " + p_event.toString());
    }

    /**
     * This listener is not part of any event subqueue.
     */
    @Override
    public EventSubQueue getEventSubQueue() {
        return null;
    }

}
