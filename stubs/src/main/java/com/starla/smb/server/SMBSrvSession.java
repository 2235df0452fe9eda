// Stand-in for com.starla.smb.server.SMBSrvSession of the com.starla SMB/CIFS server library (served by no registry):
// a client session: its id, the NetBIOS name it called and the client that logged on.
package com.starla.smb.server;

public class SMBSrvSession
{
	private final int m_sessId;
	private final String m_targetName;
	private ClientInfo m_client;

	public SMBSrvSession(int p_sessId, String p_targetName)
	{
		m_sessId = p_sessId;
		m_targetName = p_targetName;
	}

	public int getSessionId() { return m_sessId; }
	public boolean hasTargetNetBIOSName() { return m_targetName != null; }
	public String getTargetNetBIOSName() { return m_targetName; }
	public ClientInfo getClientInformation() { return m_client; }
	public void setClientInformation(ClientInfo p_client) { m_client = p_client; }
}
