// Stand-in for com.starla.smb.server.DeviceContext of the com.starla SMB/CIFS server library (served by no registry):
// the context of a shared device, by device name.
package com.starla.smb.server;

public class DeviceContext
{
	private final String m_name;
	private volatile boolean m_available = true;

	public DeviceContext(String p_name)
	{
		m_name = p_name;
	}

	public String getDeviceName() { return m_name; }
	public boolean isAvailable() { return m_available; }

	public void CloseContext()
	{
		m_available = false;
	}
}
