// Stand-in for com.starla.smb.server.InvalidConfigurationException of the com.starla SMB/CIFS server library (served by no registry):
// signals an invalid server configuration.
package com.starla.smb.server;

public class InvalidConfigurationException extends Exception
{
	public InvalidConfigurationException(String p_msg)
	{
		super(p_msg);
	}
}
