// Stand-in for com.starla.smb.server.SharedDevice of the com.starla SMB/CIFS server library (served by no registry):
// a named share of a given type with its device context.
package com.starla.smb.server;

public class SharedDevice
{
	public static final int DISK = 0;

	private final String m_name;
	private final int m_type;
	private final DeviceContext m_ctx;
	private String m_comment;

	public SharedDevice(String p_name, int p_type, DeviceContext p_ctx)
	{
		m_name = p_name;
		m_type = p_type;
		m_ctx = p_ctx;
	}

	public String getName() { return m_name; }
	public int getType() { return m_type; }
	public DeviceContext getContext() { return m_ctx; }
	public String getComment() { return m_comment; }
	public void setComment(String p_comment) { m_comment = p_comment; }

	public String toString()
	{
		return "[" + m_name + ", type=" + m_type + (m_comment != null ? ", " + m_comment : "") + "]";
	}
}
