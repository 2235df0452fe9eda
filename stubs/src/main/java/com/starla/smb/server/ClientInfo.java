// Stand-in for com.starla.smb.server.ClientInfo of the com.starla SMB/CIFS server library (served by no registry):
// the user name and passwords a client logs on with; objects come from the installed factory.
package com.starla.smb.server;

public class ClientInfo
{
	private static ClientInfoFactory m_factory;

	private final String m_user;
	private final byte[] m_password;
	private byte[] m_ansiPassword;

	public ClientInfo(String p_user, byte[] p_password)
	{
		m_user = p_user;
		m_password = p_password;
	}

	public static synchronized void setFactory(ClientInfoFactory p_factory)
	{
		m_factory = p_factory;
	}

	public static synchronized ClientInfo createInfo(String p_user, byte[] p_password)
	{
		return m_factory != null ? m_factory.createInfo(p_user, p_password) : new ClientInfo(p_user, p_password);
	}

	public String getUserName() { return m_user; }
	public byte[] getPassword() { return m_password; }
	public byte[] getANSIPassword() { return m_ansiPassword; }
	public void setANSIPassword(byte[] p_password) { m_ansiPassword = p_password; }
	public boolean hasANSIPassword() { return m_ansiPassword != null; }
}
