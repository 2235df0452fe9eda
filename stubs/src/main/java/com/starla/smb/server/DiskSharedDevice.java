// Stand-in for com.starla.smb.server.DiskSharedDevice of the com.starla SMB/CIFS server library (served by no registry):
// a disk share served through a disk driver.
package com.starla.smb.server;

public class DiskSharedDevice extends SharedDevice
{
	private final DiskInterface m_driver;
	private final int m_attrib;

	public DiskSharedDevice(String p_name, DiskInterface p_driver, DiskDeviceContext p_ctx, int p_attrib)
	{
		super(p_name, DISK, p_ctx);
		m_driver = p_driver;
		m_attrib = p_attrib;
	}

	public DiskInterface getDiskInterface() { return m_driver; }
	public int getAttributes() { return m_attrib; }
}
