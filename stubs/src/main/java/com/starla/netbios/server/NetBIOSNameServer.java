// Stand-in for com.starla.netbios.server.NetBIOSNameServer of the com.starla SMB/CIFS server library (served by
// no registry): keeps the names registered while it runs; it answers no name queries on the network.
package com.starla.netbios.server;

import com.starla.netbios.NetBIOSName;
import com.starla.smb.server.ServerConfiguration;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class NetBIOSNameServer
{
	private final ServerConfiguration m_config;
	private final List<NetBIOSName> m_names = new Vector<>();
	private volatile boolean m_active;

	public NetBIOSNameServer(ServerConfiguration p_config)
	{
		m_config = p_config;
	}

	public ServerConfiguration getConfiguration() { return m_config; }
	public boolean isActive() { return m_active; }
	public List<NetBIOSName> getNames() { return m_names; }

	public void startServer()
	{
		m_active = true;
	}

	public void shutdownServer(boolean p_immediate)
	{
		m_active = false;
		m_names.clear();
	}

	public void AddName(NetBIOSName p_name) throws IOException
	{
		if (!m_active)
			throw new IOException("NetBIOS name server is not running");
		m_names.add(p_name);
	}
}
