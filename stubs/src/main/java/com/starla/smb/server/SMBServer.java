// Stand-in for com.starla.smb.server.SMBServer of the com.starla SMB/CIFS server library (served by no registry):
// holds the configuration and tracks start and stop; it opens no sockets and serves no requests.
package com.starla.smb.server;

import com.starla.debug.Debug;

import java.util.Enumeration;

public class SMBServer
{
	private final ServerConfiguration m_config;
	private volatile boolean m_active;

	public SMBServer(ServerConfiguration p_config)
	{
		m_config = p_config;
	}

	public ServerConfiguration getConfiguration() { return m_config; }
	public boolean isActive() { return m_active; }

	public void startServer()
	{
		m_active = true;
		debug("SMB server " + m_config.getServerName() + " started, " + m_config.getShares().numberOfShares() + " shares");
	}

	/** Closes the share mapper and the contexts of the configured shares, then marks the server stopped. */
	public void shutdownServer(boolean p_immediate)
	{
		if (m_config.getShareMapper() != null)
			m_config.getShareMapper().closeMapper();
		for (Enumeration<SharedDevice> l_enum = m_config.getShares().enumerateShares(); l_enum.hasMoreElements();)
		{
			DeviceContext l_ctx = l_enum.nextElement().getContext();
			if (l_ctx != null)
				l_ctx.CloseContext();
		}
		m_active = false;
		debug("SMB server " + m_config.getServerName() + " stopped");
	}

	private void debug(String p_msg)
	{
		Debug l_debug = m_config.getDebug();
		if (l_debug != null)
			l_debug.debugPrintln(p_msg);
	}
}
