// Stand-in for com.starla.smb.server.SearchContext of the com.starla SMB/CIFS server library (served by no registry):
// the state of a folder search that hands out one entry at a time.
package com.starla.smb.server;

public abstract class SearchContext
{
	private String m_searchStr;

	public String getSearchString() { return m_searchStr; }
	public void setSearchString(String p_str) { m_searchStr = p_str; }

	public abstract boolean hasMoreFiles();
	public abstract boolean nextFileInfo(SMBSrvFileInfo p_info);
	public abstract String nextFileName();
	public abstract int getResumeId();
	public abstract boolean restartAt(int p_resumeId);
	public abstract boolean restartAt(SMBSrvFileInfo p_info);
}
