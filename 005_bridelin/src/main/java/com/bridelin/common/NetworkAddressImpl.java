package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.comparators.NetworkAddressComparator;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Comparator;

/**
 * Holds protocol, host and port; protocol 0 is http, 1 is https and 2 is smb, and toString prints
 * any other value as "?n?".
 */
public class NetworkAddressImpl extends NetworkAddress {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/NetworkAddressImpl.java#34 $");
    }

    // constructor
    protected NetworkAddressImpl(int p_protocol, String p_host, int p_port) {
        // Takes the protocol number as given, with no range check.
        init(p_protocol, p_host, p_port);
    }

    // constructor
    public NetworkAddressImpl(boolean p_isSecure, String p_host, int p_port) {
        int l_protocol;
        // protocol 1 is https, 0 is http
        if (p_isSecure)
            l_protocol = 1;
        else
            l_protocol = 0;

        init(l_protocol, p_host, p_port);
    }

    private void init(int p_protocol, String p_host, int p_port) {
        m_protocol = p_protocol;
        m_host = p_host;
        m_port = p_port;
    }

    public String toString() {
        String l_portString = ":" + getPort();
        String l_protocol;
        switch (getProtocol()) {
            case 0:
                l_protocol = "http";
                if (getPort() == HTTP_DEFAULT_PORT) l_portString = "";
                break;
            case 1:
                l_protocol = "https";
                if (getPort() == HTTPS_DEFAULT_PORT) l_portString = "";
                break;
            case 2:
                l_protocol = "smb";
                break;
            default:
                l_protocol = "?" + getProtocol() + "?";
        }
        String l_result = l_protocol + "://" + getHost() + l_portString;
        return l_result;

    }

    /**
     * Tests only the first byte, so any 127.x.x.x counts; a 16-byte IPv6 address is tested the
     * same way.
     */
    private static boolean isLocalhost(byte[] p_addr) {
        return (p_addr[0] == 127);
    }

    private static boolean isPrivate(byte[] p_addr) {
        return ((p_addr[0] == 10) || // 10.*.*.* Private block
                (p_addr[0] == (byte) 0xa9 && p_addr[1] == (byte) 0xfe) || // 169.254.*.* Auto IP
                (p_addr[0] == (byte) 0xc0 && p_addr[1] == (byte) 0xa8) || // 192.168.*.* Private block
                (p_addr[0] == (byte) 0xac && (p_addr[1] >= 16 && p_addr[1] <= 31)) // 172.16.0.0-172.31.*.* Private block
        );
    }

    private static boolean isRoutable(byte[] p_addr) {
        return (!isPrivate(p_addr) && !isLocalhost(p_addr));
    }

    /**
     * Returns 1 when only the first flag is true, -1 when only the second is, and 0 otherwise.
     */
    private static int compareUtil(boolean p_first, boolean p_second) {
        if (p_first && !p_second) {
            return 1;
        } else if (!p_first && p_second) {
            return -1;
        }
        return 0;
    }

    /**
     * Compares two NetworkAddresses based on an internal scale of preferences.
     *
     * @param p_addr
     * @return <0 if this NetworkAddress is less preferred than p_addr</br>
     * =0 if this NetworkAddress is just as preferred as p_addr</br>
     * >0 if this NetworkAddress is more preferred than p_addr</br>
     */
    public int compareServerAddressPreferenceTo(NetworkAddress p_addr) {
        // Step 1: Compare DNS resolution
        String l_thisHost = getHost();
        String l_addrHost = p_addr.getHost();
        byte[] l_thisAddr = null;
        byte[] l_addrAddr = null;
        // DNS and address-range steps run only when the host strings differ ignoring case; equal
        // hosts go straight to the protocol and port steps.
        if (l_thisHost.compareToIgnoreCase(l_addrHost) != 0) {
            boolean l_thisResolves = true;
            try {
                InetAddress l_thisResolved = InetAddress.getByName(l_thisHost);
                String l_thisHostResolved = l_thisResolved.getHostName();

                // Need to double-check to see if we _really_ resolved
                // If the address resolves to the same thing that we started with
                // then we have a hostname rather than an IP address
                if (l_thisHost.equals(l_thisHostResolved)) {
                    l_thisResolves = false;
                }
                // Reached even when the name counts as not resolving, so the byte address can
                // still feed the routable and private checks.
                l_thisAddr = l_thisResolved.getAddress();
            } catch (UnknownHostException l_uhe) {
                l_thisResolves = false;
            }

            boolean l_addrResolves = true;
            try {
                InetAddress l_addrResolved = InetAddress.getByName(l_addrHost);
                String l_addrHostResolved = l_addrResolved.getHostName();

                // Need to double-check to see if we _really_ resolved
                // If the address resolves to the same thing that we started with
                // then we have a hostname rather than an IP address
                if (l_addrHost.equals(l_addrHostResolved)) {
                    l_addrResolves = false;
                }
                l_addrAddr = l_addrResolved.getAddress();
            } catch (UnknownHostException l_uhe) {
                l_addrResolves = false;
            }

            // Resolutions take priority
            int l_result = compareUtil(l_thisResolves, l_addrResolves);
            // A host that resolves always beats one that does not, before ranges, protocol or port
            // are looked at.
            if (l_result != 0) return l_result;

            // Both addresses are known
            if (l_thisAddr != null && l_addrAddr != null) {
                // Step 2: Are routable?
                boolean l_thisIsRoutable = isRoutable(l_thisAddr);
                boolean l_addrIsRoutable = isRoutable(l_addrAddr);

                // A public address is preferred over a private or loopback one.
                l_result = compareUtil(l_thisIsRoutable, l_addrIsRoutable);
                if (l_result != 0) return l_result;

                // Both addresses are not routable
                if (!l_thisIsRoutable && !l_addrIsRoutable) {
                    // Step 3: Are private?
                    boolean l_thisIsPrivate = isPrivate(l_thisAddr);
                    boolean l_addrIsPrivate = isPrivate(l_addrAddr);

                    l_result = compareUtil(l_thisIsPrivate, l_addrIsPrivate);
                    if (l_result != 0) return l_result;
                }
            }
        }

        // Step 4: HTTPS?
        boolean l_thisIsHTTPS = (getProtocol() == 1);
        boolean l_addrIsHTTPS = (p_addr.getProtocol() == 1);
        int l_result = compareUtil(l_thisIsHTTPS, l_addrIsHTTPS);
        if (l_result != 0) return l_result;

        // Step 5: Port 443?
        boolean l_thisIs443 = (getPort() == HTTPS_DEFAULT_PORT);
        boolean l_addrIs443 = (p_addr.getPort() == HTTPS_DEFAULT_PORT);
        l_result = compareUtil(l_thisIs443, l_addrIs443);
        if (l_result != 0) return l_result;

        // Step 6: Port 80?
        if (!l_thisIs443 && !l_addrIs443) {
            boolean l_thisIs80 = (getPort() == HTTP_DEFAULT_PORT);
            boolean l_addrIs80 = (p_addr.getPort() == HTTP_DEFAULT_PORT);
            l_result = compareUtil(l_thisIs80, l_addrIs80);
            if (l_result != 0) return l_result;
        }

        // Entirely equal
        return 0;
    }


    public static Comparator<NetworkAddress> m_hostPortProtocolComparator
            = new NetworkAddressComparator(
            NetworkAddressComparator.HOSTPORTPROTOCOL_MODE);
    public static Comparator<NetworkAddress> m_preferenceComparator
            = new NetworkAddressComparator(NetworkAddressComparator.PREFERENCE_MODE);

    /**
     * Throws ClassCastException if the virtual server found is not a VirtualServerImpl.
     */
    public boolean isPrimary(Context p_context) throws BridelinException {
        VirtualServerImpl l_vServer = (VirtualServerImpl) findVirtualServer(m_host,
                m_port);
        return equals(l_vServer.getPrimaryNetworkAddress(p_context));
    }

    /**
     * Set this NetworkAddress as being the primary address for this server.
     */
    public void setIsPrimary(Context p_context)
            throws IllegalArgumentException, StorageServerException {
        VirtualServerImpl l_vServer = (VirtualServerImpl) findVirtualServer(m_host,
                m_port);
        l_vServer.setPrimaryNetworkAddress(this, p_context);
    }

    private static final int HTTP_DEFAULT_PORT = 80;
    private static final int HTTPS_DEFAULT_PORT = 443;

    /**
     * Uses the same protocol, host and port as equals, so equal addresses hash alike.
     */
    public int hashCode() {
        int l_hash = 42;
        l_hash = 37 * l_hash + getProtocol();
        l_hash = 37 * l_hash + getHost().hashCode();
        l_hash = 37 * l_hash + getPort();
        return l_hash;
    }

    /**
     * Equal when protocol, host and port all match.
     */
    public boolean equals(Object p_obj) {
        boolean l_result = false;

        if (p_obj instanceof NetworkAddress) {
            try {
                NetworkAddress l_addr = (NetworkAddress) p_obj;
                // Host comparison is case-sensitive here, unlike the preference check.
                return (getProtocol() == l_addr.getProtocol() &&
                        getHost().equals(l_addr.getHost()) &&
                        getPort() == l_addr.getPort());
            } catch (Exception e) {
                CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", e);
                l_result = false;
            }
        } else {
            l_result = false;
        }

        return l_result;
    }

}
