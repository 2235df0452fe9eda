// Stand-in for com.starla.debug.Debug of the com.starla SMB/CIFS server library (served by no registry):
// receives the server's debug output.
package com.starla.debug;

import com.starla.util.NameValueList;

public interface Debug
{
	public void initialize(NameValueList p_params) throws Exception;
	public void debugPrint(String p_str);
	public void debugPrintln(String p_str);
	public void close();
}
