// Stand-in for com.starla.smb.server.FileOpenParams of the com.starla SMB/CIFS server library (served by no registry):
// the parameters of a file open request.
package com.starla.smb.server;

public class FileOpenParams
{
	private final String m_path;

	public FileOpenParams(String p_path)
	{
		m_path = p_path;
	}

	public String getPath() { return m_path; }
}
