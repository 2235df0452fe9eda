// Stand-in for com.starla.smb.server.DeviceContextException of the com.starla SMB/CIFS server library (served by no registry):
// signals that a device context cannot be created.
package com.starla.smb.server;

public class DeviceContextException extends Exception
{
	public DeviceContextException(String p_msg)
	{
		super(p_msg);
	}
}
