// Stand-in for com.starla.smb.mailslot.HostAnnouncer of the com.starla SMB/CIFS server library (served by no
// registry): holds what a host announcement would carry and whether it is running; it sends no broadcasts.
package com.starla.smb.mailslot;

import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

public class HostAnnouncer
{
	private final List<String> m_hostNames = new Vector<>();
	private String m_domain;
	private String m_comment;
	private InetAddress m_bindAddr;
	private String m_broadcastAddr;
	private int m_serverType;
	private volatile boolean m_active;

	public void addHostName(String p_name) { m_hostNames.add(p_name); }
	public List<String> getHostNames() { return m_hostNames; }
	public void setDomain(String p_domain) { m_domain = p_domain; }
	public String getDomain() { return m_domain; }
	public void setComment(String p_comment) { m_comment = p_comment; }
	public String getComment() { return m_comment; }
	public void setBindAddress(InetAddress p_addr) { m_bindAddr = p_addr; }
	public InetAddress getBindAddress() { return m_bindAddr; }
	public void setBroadcastAddress(String p_addr) { m_broadcastAddr = p_addr; }
	public String getBroadcastAddress() { return m_broadcastAddr; }
	public void setServerType(int p_type) { m_serverType = p_type; }
	public int getServerType() { return m_serverType; }
	public boolean isActive() { return m_active; }

	public void start()
	{
		m_active = true;
	}

	public void shutdownAnnouncer()
	{
		m_active = false;
	}
}
