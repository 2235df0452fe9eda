// Stand-in for com.starla.smb.server.AccessDeniedException of the com.starla SMB/CIFS server library (served by no registry):
// signals an operation the share does not permit.
package com.starla.smb.server;

import java.io.IOException;

public class AccessDeniedException extends IOException
{
	public AccessDeniedException()
	{
		super("Access denied");
	}
}
