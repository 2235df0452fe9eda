// Stand-in for com.starla.smb.server.ClientInfoFactory of the com.starla SMB/CIFS server library (served by no registry):
// creates the client information object of a session.
package com.starla.smb.server;

public interface ClientInfoFactory
{
	public ClientInfo createInfo(String p_user, byte[] p_password);
}
