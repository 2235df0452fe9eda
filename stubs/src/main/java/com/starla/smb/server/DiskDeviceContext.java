// Stand-in for com.starla.smb.server.DiskDeviceContext of the com.starla SMB/CIFS server library (served by no registry):
// the context of a disk share.
package com.starla.smb.server;

public class DiskDeviceContext extends DeviceContext
{
	public DiskDeviceContext(String p_name)
	{
		super(p_name);
	}
}
