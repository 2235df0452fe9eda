// Stand-in for com.starla.smb.server.ServerConfiguration of the com.starla SMB/CIFS server library (served by no registry):
// the settings of an SMB server, its NetBIOS name server and host announcer, and its shares.
package com.starla.smb.server;

import com.starla.debug.Debug;
import com.starla.smb.DialectSelector;

import java.net.InetAddress;
import java.util.Vector;

public class ServerConfiguration
{
	/** Announced server type bits: workstation (0x1) and server (0x2). */
	public static final int DEFAULT_SERVER_TYPE = 0x0003;

	private String m_serverName;
	private String m_domainName;
	private final Vector<String> m_aliasNames = new Vector<>();
	private InetAddress m_smbBindAddr;
	private InetAddress m_netBIOSBindAddr;
	private String m_broadcastMask;
	private int m_serverType = DEFAULT_SERVER_TYPE;
	private final DialectSelector m_dialects = new DialectSelector();
	private boolean m_hostAnnouncer;
	private boolean m_netBIOSSMB;
	private boolean m_tcpipSMB;
	private Debug m_debug;
	private boolean m_netBIOSDebug;
	private boolean m_hostAnnounceDebug;
	private int m_sessDebugFlags;
	private Authenticator m_authenticator;
	private ShareMapper m_shareMapper;
	private final SharedDeviceList m_shares = new SharedDeviceList();

	public String getServerName() { return m_serverName; }
	public void setServerName(String p_name) { m_serverName = p_name; }
	public String getDomainName() { return m_domainName; }
	public void setDomainName(String p_name) { m_domainName = p_name; }
	public Vector<String> getAliasNames() { return m_aliasNames; }
	public InetAddress getSMBBindAddress() { return m_smbBindAddr; }
	public void setSMBBindAddress(InetAddress p_addr) { m_smbBindAddr = p_addr; }
	public InetAddress getNetBIOSBindAddress() { return m_netBIOSBindAddr; }
	public void setNetBIOSBindAddress(InetAddress p_addr) { m_netBIOSBindAddr = p_addr; }
	public String getBroadcastMask() { return m_broadcastMask; }
	public void setBroadcastMask(String p_mask) { m_broadcastMask = p_mask; }
	public int getServerType() { return m_serverType; }
	public void setServerType(int p_type) { m_serverType = p_type; }
	public DialectSelector getEnabledDialects() { return m_dialects; }
	public boolean hasHostAnnouncer() { return m_hostAnnouncer; }
	public void setHostAnnouncer(boolean p_on) { m_hostAnnouncer = p_on; }
	public boolean hasNetBIOSSMB() { return m_netBIOSSMB; }
	public void setNetBIOSSMB(boolean p_on) { m_netBIOSSMB = p_on; }
	public boolean hasTcpipSMB() { return m_tcpipSMB; }
	public void setTcpipSMB(boolean p_on) { m_tcpipSMB = p_on; }
	public Debug getDebug() { return m_debug; }
	public void setDebug(Debug p_debug) { m_debug = p_debug; }
	public boolean hasNetBIOSDebug() { return m_netBIOSDebug; }
	public void setNetBIOSDebug(boolean p_on) { m_netBIOSDebug = p_on; }
	public boolean hasHostAnnounceDebug() { return m_hostAnnounceDebug; }
	public void setHostAnnounceDebug(boolean p_on) { m_hostAnnounceDebug = p_on; }
	public int getSessionDebugFlags() { return m_sessDebugFlags; }
	public void setSessionDebugFlags(int p_flags) { m_sessDebugFlags = p_flags; }
	public Authenticator getAuthenticator() { return m_authenticator; }
	public void setAuthenticator(Authenticator p_auth) { m_authenticator = p_auth; }
	public ShareMapper getShareMapper() { return m_shareMapper; }
	public void setShareMapper(ShareMapper p_mapper) { m_shareMapper = p_mapper; }
	public SharedDeviceList getShares() { return m_shares; }

	public void addAliasName(String p_name)
	{
		if (!m_aliasNames.contains(p_name))
			m_aliasNames.add(p_name);
	}
}
