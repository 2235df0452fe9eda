package com.bridelin.storageServer.smb;

import com.starla.smb.DialectSelector;
import com.starla.smb.server.DiskSharedDevice;
import com.starla.smb.server.InvalidConfigurationException;
import com.starla.smb.server.ServerConfiguration;
import com.starla.smb.server.SharedDeviceList;
import com.starla.util.NameValueList;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.IntegerParameter;
import com.bridelin.storageServer.admin.api.SMBShare;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Hashtable;

/**
 *
 * Drives the SMB server configuration process.
 *
 *
 */
public class SMBConfiguration extends ServerConfiguration
{
	/**
	 * Constructor.
	 * Initializes the properties associated with this implementation.
	 */
	public SMBConfiguration()
	{
		// The base constructor runs first, so everything internalInit sets replaces the defaults
		// the base constructor applied.
		super();
		internalInit();
	}

	/**
     * Gets the debug level.
     *
     * @return the debug level
     */
    public int getDebugLevel()
    {
        // This is the raw level read from the server group parameter. It stays 0 when that read
        // fails.
        return m_debugLevel;
    }

	/**
	 * Returns a list of the SMB shares available on this server.
	 *
	 * @return list of SMB shares
	 */
	public SMBShare[] getSMBShares()
	{
		// This returns the array field itself, not a copy. It is null if SMBShare.getAllShares
		// threw during initialisation.
		return m_shares;
	}

	/**
	 * Returns a shared device list for this virtual server.
	 *
	 * @param p_vs virtual server
	 *
	 * @return shared device list
	 */
	public SharedDeviceList getSMBSharesForHost(VirtualServer p_vs)
	{
		// The result is null for a virtual server that findVirtualServers did not return when this
		// configuration was built.
		return (SharedDeviceList)m_shareHash.get(p_vs);
	}

    /**
     * Compares the receiver with the given object.
     *
     * @param p_obj the object to compare
     *
     * @return <code>true</code> if the objects are equal;
     * <code>false</code> otherwise.
     */
    public boolean equals(Object p_obj)
    {
        // Two configurations are equal when their server name, bind address, broadcast mask,
        // domain, debug level and share list all match. Shares are compared in array order.
        boolean l_test = false;

        // An exact class match is required, so a subclass instance never equals a base instance.
        if (p_obj != null &&
                p_obj.getClass().equals(this.getClass()))
        {
            SMBConfiguration l_sc = (SMBConfiguration)p_obj;

            l_test = safeEquals(getServerName(),        l_sc.getServerName()) &&
                     safeEquals(getSMBBindAddress(),    l_sc.getSMBBindAddress()) &&
                     safeEquals(getBroadcastMask(),     l_sc.getBroadcastMask()) &&
                     safeEquals(getDomainName(),        l_sc.getDomainName()) &&
                     getDebugLevel() == l_sc.getDebugLevel() &&
                     Arrays.equals(getSMBShares(), l_sc.getSMBShares());
        }

        return l_test;
    }

    /**
     * Computes a code for the receiver.
     *
     * @return code for the receiver
     */
    public int hashCode()
    {
        // This covers the same fields as equals, so equal configurations hash alike. Shares count
        // only by their number.
        int l_hash = 42;

        l_hash = 37*l_hash+getServerName().hashCode();
        // the bind address is not set when no bind address or netmask is configured
        l_hash = 37*l_hash+(getSMBBindAddress() != null ? getSMBBindAddress().hashCode() : 0);
        l_hash = 37*l_hash+getBroadcastMask().hashCode();
        l_hash = 37*l_hash+getDomainName().hashCode();
        l_hash = 37*l_hash+(getSMBShares() != null ? getSMBShares().length : 0);
        l_hash = 37*l_hash+getDebugLevel();

        return l_hash;
    }

	/**
	 * Initialize the object.
	 */
	private void internalInit()
	{
		// Each virtual server's NetBIOS name is registered as an alias further down, alongside
		// this default name.
		setServerName(VirtualServer.getDefaultVirtualServer().getNetBIOSName());

        ServerGroup l_sg = ServerGroup.getCurrentServerGroup();

        // if we have a valid netmask, set the IP address and netmask
        // otherwise set the broadcast mask to the unlimited broadcast address
        InetAddress l_bind = l_sg.getSMBBindAddress();
        InetAddress l_netmask = l_sg.getSMBNetmask();
        // A bind address without a netmask, or a netmask without a bind address, falls back to the
        // unlimited broadcast address. In that case no bind address is set.
        if (l_bind != null && l_netmask != null)
        {
            setSMBBindAddress   (l_bind);
            // The bind address is non-null here, so computeBroadcastAddress never needs to call
            // findAnInterfaceAddress from this call site.
            setBroadcastMask(computeBroadcastAddress(l_bind,
                                                     l_sg.getSMBNetmask()));
        }
        else
        {
            setBroadcastMask("255.255.255.255");
        }

		setNetBIOSBindAddress(null);

        setDomainName(l_sg.getSMBWorkgroup());

        try
        {
            // If this read fails, the debug level stays 0 and all the debug setup below is
            // skipped.
            setDebugLevel(((IntegerParameter)l_sg.getServerGroupParameter(Parameters.SMB_DEBUG_LEVEL)).getIntValue());
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(37, "SMBConfiguration:124",
                              "Unable to set debug level", l_xe);
        }

        // register all virtual servers as alias names and initialize hash

        VirtualServer[] l_vs = VirtualServer.findVirtualServers();
		for (int i=0; i<l_vs.length; i++)
		{
			addAliasName(l_vs[i].getNetBIOSName());
            // Every virtual server gets an empty list up front. The loop over shares further down
            // relies on that entry existing when it adds to it.
            m_shareHash.put(l_vs[i], new SharedDeviceList());
		}

		// Add a dialect to the enabled dialects
		DialectSelector l_dialects = getEnabledDialects();
        l_dialects.AddDialect(7);

		// Disable the host announcer
		setHostAnnouncer(false);

		// Enable NetBIOS and native TCP/IP SMB
		setNetBIOSSMB(true);
		setTcpipSMB(true);

        // set debugging options
    	if (getDebugLevel() > 0)
    	{
    	    // Bit layout of the level: bits 0-20 are session flags, bit 21 enables NetBIOS
    	    // debugging, and bit 22 enables host announcement debugging. For example, 0x600003
    	    // turns on both of those and session flags 0x3.
    	    setDebug(new JLanDebug());

    	    if ((getDebugLevel() & NETBIOS_DEBUG_MASK) > 0)
    	    {
    	        setNetBIOSDebug(true);
    		}
    		if ((getDebugLevel() & HOST_ANNOUNCE_DEBUG_MASK) > 0)
    		{
    		    setHostAnnounceDebug(true);
    		}

        	// Set the debug flags for the native SMB session that are enabled
    		setSessionDebugFlags(getDebugLevel() & SESSION_DEBUG_MASK);
    	}

	    // Create and initialize the SMB authenticator. This specializes the
	    // default authenticator to account for the Bridelin authorization model.
	    setAuthenticator(new SMBAuthenticator());

	    // Create and initialize our customized share mapper.
	    SMBShareMapper l_sm = new SMBShareMapper();
        try
        {
        	// If initialisation fails, no share mapper is set. The share creation below still uses
        	// this same instance.
        	l_sm.initializeMapper(this, new NameValueList());
        	setShareMapper(l_sm);
        }
        catch (InvalidConfigurationException l_ice)
        {
            XSSLog.logException(37, "SMBConfiguration:96",
                              "Unable to initialize mapper; arbitrary SMB " +
                              "shares will function", l_ice);
        }

        // create shares using an instance of our SMBShareMapper
        try
        {
        	m_shares = SMBShare.getAllShares();

        	// Enumerate the list of configured SMB shares and create a disk
        	// shared device for each.
	        for (int i=0; i<m_shares.length; i++)
	        {
	            DiskSharedDevice l_diskDev =
	                    l_sm.createSharedDevice(m_shares[i].getName(),
	                                            m_shares[i].getVirtualServer(),
	                                            m_shares[i].getDirectory());
	            l_diskDev.setComment(m_shares[i].getComment());
	            // Each share is added both to the server-wide list and to the list for its own
	            // virtual server. Shares created before an exception remain registered.
	            getShares().addShare(l_diskDev);

	            SharedDeviceList l_sdl = (SharedDeviceList)
	                m_shareHash.get(m_shares[i].getVirtualServer());
	            // This throws NullPointerException when the share's virtual server was not in the
	            // findVirtualServers result captured above.
	            l_sdl.addShare(l_diskDev);
	        }
        }
        catch (BridelinException l_ie)
        {
            XSSLog.logException(37, "SMBConfiguration:109",
                              "Unable to advertise shares", l_ie);
        }
	}

    /**
     * Sets the debug level.
     */
    private void setDebugLevel(int p_debugLevel)
    {
        m_debugLevel = p_debugLevel;
    }

    /**
     * Compute the broadcast address. This is the bitwise OR of the machine
     * address and the inverse of the subnet mask.
     *
     * @return the JLan configuration compliant string of the address
     */
    private String computeBroadcastAddress(InetAddress p_ip,
                                           InetAddress p_subnet)
    {
        // A null address falls back to a local interface address.
        byte[] l_ip = (null != p_ip ? p_ip.getAddress() :
                                      findAnInterfaceAddress().getAddress());
        byte[] l_sn = p_subnet.getAddress();

        String l_broadcast  = "";
        for (int i=0; i<l_ip.length && i<l_sn.length; i++)
        {
            l_ip[i] &= l_sn[i];
            l_ip[i] |= ~l_sn[i];

            if (l_broadcast.length() > 0)
            {
                l_broadcast += ".";
            }

            // Masking with 0xFF turns the signed byte into 0-255, so it prints as 255 rather than
            // -1.
            l_broadcast += (l_ip[i] & 0xFF);
        }

        if (XSSLog.m_bAdminTrace) {
            XSSLog.log( 35, "SMBConfiguration:209",
                        "Computed broadcast address " + l_broadcast);
        }

        return l_broadcast;
    }

    /**
     * Looks for an IP address for the current machine.
     *
     * @return IP address or <code>null</code>
     */
    private InetAddress findAnInterfaceAddress()
    {
        InetAddress l_address = null;
        try
        {
            String l_hostname = InetAddress.getLocalHost().getHostName();

            // The name "localhost" is rejected because it would resolve to the loopback address
            // rather than a network interface.
            if (!l_hostname.equals("localhost"))
            {

                l_address = InetAddress.getByName(l_hostname);
                if(XSSLog.m_bAdminTrace)
                    XSSLog.log( 35, "SMBConfiguration:220",
                               "Obtaining interface address from " + l_hostname);
            }
            else
            {
                XSSLog.log( 37, "SMBConfiguration:216",
                            "Unable to obtain interface address from " +
                             l_hostname);
            }

        }
        catch (IOException l_ioe)
        {
            XSSLog.logException(37, "SMBConfiguration:224",
                                "Unable to obtain interface address", l_ioe);
        }
        return l_address;
    }

    /**
     * Test for equality even if one or both of the parameters has a null value.
     *
     * @return true if the the values compare equal
     */
    private boolean safeEquals(Object p_a, Object p_b)
    {
        // Two nulls count as equal, and a null never equals a non-null.
        return p_a != null ? p_a.equals(p_b) : p_b == null;
    }


	private int					m_debugLevel;

	// List of configured SMB shares
	private SMBShare[] 			m_shares;

	// Maps virtual hosts to the shares they handle
	private Hashtable			m_shareHash		= new Hashtable();

	private static final int	HOST_ANNOUNCE_DEBUG_MASK	= 0x0400000;
	private static final int	NETBIOS_DEBUG_MASK			= 0x0200000;
	private static final int	SESSION_DEBUG_MASK			= 0x01FFFFF;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/smb/SMBConfiguration.java#38 $");
    }

} // SMBConfiguration
