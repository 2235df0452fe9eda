// Stand-in for com.starla.netbios.NetBIOSName of the com.starla SMB/CIFS server library (served by no registry):
// a NetBIOS name with its name type, group flag and optional address.
package com.starla.netbios;

public class NetBIOSName
{
	private final String m_name;
	private final char m_type;
	private final boolean m_group;
	private final String m_ipAddr;

	public NetBIOSName(String p_name, char p_type, boolean p_group)
	{
		this(p_name, p_type, p_group, null);
	}

	public NetBIOSName(String p_name, char p_type, boolean p_group, String p_ipAddr)
	{
		m_name = p_name.toUpperCase();
		m_type = p_type;
		m_group = p_group;
		m_ipAddr = p_ipAddr;
	}

	public String getName() { return m_name; }
	public char getType() { return m_type; }
	public boolean isGroupName() { return m_group; }
	public String getIPAddress() { return m_ipAddr; }

	public String toString()
	{
		return m_name + "<" + Integer.toHexString(m_type) + ">" + (m_ipAddr != null ? " " + m_ipAddr : "");
	}
}
