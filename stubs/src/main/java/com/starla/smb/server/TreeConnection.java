// Stand-in for com.starla.smb.server.TreeConnection of the com.starla SMB/CIFS server library (served by no registry):
// a session's connection to a share.
package com.starla.smb.server;

public class TreeConnection
{
	private final SharedDevice m_share;

	public TreeConnection(SharedDevice p_share)
	{
		m_share = p_share;
	}

	public SharedDevice getSharedDevice() { return m_share; }
	public DeviceContext getContext() { return m_share.getContext(); }
}
