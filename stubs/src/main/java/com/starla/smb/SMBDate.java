// Stand-in for com.starla.smb.SMBDate of the com.starla SMB/CIFS server library (served by no registry):
// a date/time value of an SMB file.
package com.starla.smb;

import java.util.Date;

public class SMBDate extends Date
{
	public SMBDate(long p_millis)
	{
		super(p_millis);
	}
}
