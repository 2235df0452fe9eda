// Stand-in for com.starla.smb.server.ShareMapper of the com.starla SMB/CIFS server library (served by no registry):
// finds the shares a session may connect to on a host.
package com.starla.smb.server;

import com.starla.util.NameValueList;

public interface ShareMapper
{
	public void initializeMapper(ServerConfiguration p_config, NameValueList p_params)
		throws InvalidConfigurationException;
	public boolean hasDebug();
	public SharedDevice findShare(String p_host, String p_name, int p_type, SMBSrvSession p_sess, boolean p_create)
		throws Exception;
	public SharedDeviceList getShareList(String p_host, SMBSrvSession p_sess);
	public void deleteShares(SMBSrvSession p_sess);
	public void closeMapper();
}
